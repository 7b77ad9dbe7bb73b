package com.bradevan.safe.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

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
		Map<String, Object> result = new HashMap<>();
		Date start = new Date();

		try {
			boolean fetchFetchedByUser = true;
			if (params.containsKey("fetchFetchedByUser"))
				fetchFetchedByUser = (Boolean) params.get("fetchFetchedByUser");

			String hierachLevelStr = null;
			if (params.containsKey("hierachLevel"))
				hierachLevelStr = (String) params.get("hierachLevel");

			// By default items are sorted by their sequence within the release train relation,
			// ascending.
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
			// String.valueOf turns a missing tenant into the text "null", so such a match finds
			// nothing instead of throwing.
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

			List<DBObject> pipelines = new ArrayList<DBObject>();

			BasicDBObject basicMatch = new BasicDBObject();
			basicMatch.append("tenant", tenant);
			basicMatch.append("rowStatus", 0); // add default row status criteria for filter null criteria case
			basicMatch.append("archive", false); // only non archived items

			if (hierachLevelStr != null)
				basicMatch.append(artRelation(id) + ".backlogLevel", Integer.parseInt(hierachLevelStr));

			// The literal string "null" is handled the same as a missing release train id.
			if (id != null && !"null".equals(id)) {
				// restrict to the given release train
				basicMatch.append(artRelation(id) + ".releaseTrainId", id);
			}

			if (id != null && !"null".equals(id)) {
				// ART level row status: archived items only when requested
				if (params.containsKey("archieve")) {
					Boolean archieve = (Boolean) params.get("archieve");
					// With "archieve" true only ART level rowStatus 1 items are returned. When the
					// key is absent only rowStatus 0 items are returned.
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

				// If the board lists no items, $in gets an empty list and this match alone returns
				// nothing. Board criteria can still add items through the $or below.
				BasicDBObject boardItemsMatch = new BasicDBObject("_id", new BasicDBObject("$in", itemIds));
				if (showManual || !PropertyValidator.isValid(board.getFilterCriteria())) {
					DBObject boardItemMatchPipeline = new BasicDBObject("$match", boardItemsMatch);
					pipelines.add(boardItemMatchPipeline);
				} else {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> filterCriteriaMap = objectMapper.convertValue(board.getFilterCriteria(),
							new TypeReference<Map<String, Object>>() {
							});
					@SuppressWarnings("unchecked")
					Map<String, Object> criteriaMap = (Map<String, Object>) filterCriteriaMap.get("criteria");

					DBObject criteriaPipeline = getFilterPipeline(id, criteriaMap, pipelines);

					if (criteriaPipeline != null) {
						// An item is kept when it is linked to or planned on the board, or when it
						// meets the board's saved filter criteria.
						DBObject matchPipeline = new BasicDBObject("$match", new BasicDBObject("$or", Arrays.asList(boardItemsMatch, criteriaPipeline)));
						pipelines.add(matchPipeline);
					} else {
						DBObject boardItemMatchPipeline = new BasicDBObject("$match", boardItemsMatch);
						pipelines.add(boardItemMatchPipeline); // if filter criteria blank
					}
				}

			}

			DBObject filtersPipeline = getFilterPipeline(id, filter, pipelines);
			if (filtersPipeline != null) {
				DBObject finalMatchPipeline = new BasicDBObject("$match", filtersPipeline);
				pipelines.add(finalMatchPipeline);
			}

			if (groupBy != null) {
				// rollup section for group by scenario only
				if (rollupToGroups != null && rollupToGroups.booleanValue()) {
					pipelines.addAll(getRollupPipeline(id, params));
				}
				ArrayList<DBObject> groupByPipelines = getGroupByPipeline(id, params);
				if (groupByPipelines != null) {
					pipelines.addAll(groupByPipelines);
				}
			}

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
			// Paging is applied only when both pageStart and pageSize are present. A value that is
			// not a number throws, and the outer catch handles it.
			if (pageSizeStr != null && pageStartStr != null) {
				// apply skip and limit pipeline here
				facetMatchPipelines.add(new BasicDBObject("$skip", Integer.parseInt(pageStartStr)));
				facetMatchPipelines.add(new BasicDBObject("$limit", Integer.parseInt(pageSizeStr)));
			}

			// adding rollup pipeline in non group by scenario
			if (groupBy == null && !rollupAdded) {
				facetMatchPipelines.addAll(getRollupPipeline(id, params));
			}

			// $facet pipeline for total count and page items in a single aggregation request
			DBObject facetPipeline = new BasicDBObject("$facet",
					new BasicDBObject("pageInfo", Arrays.asList(new BasicDBObject("$count", "total"))).append("items", facetMatchPipelines));
			pipelines.add(facetPipeline);

			// $facet always emits exactly one document, and pageInfo is an array of at most one
			// element. When nothing matches, pageInfo is empty and "total" is left out of the
			// projection rather than set to 0.
			DBObject facetProjectPipeline = BasicDBObject.parse("{$project:{items:1,total:{$arrayElemAt:[\"$pageInfo.total\",0]}}}");
			pipelines.add(facetProjectPipeline);

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			// Disk use is allowed so that large sort or group stages do not fail on the in-memory
			// limit.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

			Set<String> userIdList = new HashSet<>();

			LOGGER.info("================ QUERY for org level fetching ==== ");
			LOGGER.debug(pipelines.toString());

			try (Cursor dbCursor = collection.aggregate(pipelines, ao)) {
				Date end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tQuery Time : " + (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				boolean loadStatuses = false;
				ArrayList<String> statusIds = null;
				// The status id list exists only when loadStatuses is true. Ids are collected with
				// duplicates and are sent in that form to the status lookup.
				if (params.containsKey("loadStatuses")) {
					loadStatuses = (Boolean) params.get("loadStatuses");
					if (loadStatuses) {
						statusIds = new ArrayList<String>();
					}
				}
				DBObject o;
				HashMap<String, String> parentMap = new HashMap<>();
				// The start time is reset here so that the processing time does not include the
				// query time.
				start = new Date();
				while (dbCursor.hasNext()) {
					o = dbCursor.next();
					BasicDBList itemsArray = ((BasicDBList) o.get("items"));

					for (int i = 0; i < itemsArray.size(); i++) {

						DBObject item = (DBObject) itemsArray.get(i);
						if (fetchFetchedByUser && item.containsField("fetchedBy")) {
							DBRef user = (DBRef) item.get("fetchedBy");
							userIdList.add(String.valueOf(user.getId()));
						}
						if (groupBy == null) {
							formatItemDbObject(item);
							if (statusIds != null && item.containsKey("status")) {
								statusIds.add((String) ((DBObject) item.get("status")).get("id"));
							}
							if (fetchParents)
								putItemParentInMap(id, item, parentMap);
						} else {
							// In Parent grouping the group _id carries the parent id. It is turned
							// into a string in place and recorded, so the parent items can be
							// loaded below.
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
					// This runs after the loop has collected every fetchedBy id, so all users are
					// loaded with one repository call. A DBRef whose user is not found is replaced
					// by null.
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
						ArrayList<DBObject> newgroups = handleArchivedGroups(itemsArray, groupBy);
						if (newgroups != null)
							o.put("items", newgroups);
					}

					// Because of the $facet stage the cursor yields a single document. "result"
					// therefore ends up holding that one document rather than being overwritten
					// page by page.
					result.put("result", o);
				}
				if (!parentMap.isEmpty()) {
					List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
					result.put("parents", parents);
				}
				// fetch status for statusIds list
				if (PropertyValidator.isValid(statusIds)) {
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
		}
		return result;
	}

}
