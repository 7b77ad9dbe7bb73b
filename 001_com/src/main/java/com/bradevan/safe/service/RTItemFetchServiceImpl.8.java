package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private RoadmapSectionRepository roadmapSectionRepository;

	@Override
	public List<BacklogItem> childBacklogItems(String rtId, List<ObjectId> itemIds) {
		List<BacklogItem> childBacklogItems = new ArrayList<BacklogItem>();
		Query query = new Query();
		// Selects children whose parent link under this release train points to any given item.
		// Only storyPoints and status are loaded besides _id.
		query.addCriteria(Criteria.where(parentRelation(rtId) + ".backlogItemId").in(itemIds));
		query.addCriteria(Criteria.where(artRelation(rtId) + ".rowStatus").is(0));
		query.fields().include("storyPoints");
		query.fields().include("status");
		childBacklogItems = mongoTemplate.find(query, BacklogItem.class);
		return childBacklogItems;
	}

	@Override
	public List<BacklogItem> findBacklogItemsByItemIdsIn(String rtId, List<ObjectId> itemIds) {
		List<BacklogItem> backlogItems = new ArrayList<BacklogItem>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(itemIds));
		// Both the link to this release train and the item itself must be active (rowStatus 0).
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
		// Pages are zero-based and clamped to the list. With 25 ids and size 10, page 2 gives
		// 20..25 and page 3 gives 25..25, an empty page. Null page or size throws on unboxing, and
		// negative values make subList throw.
		int endIdx = Math.min(startIdx + size, itemIds.size());
		// Get the subset of IDs for this page
		List<ObjectId> paginatedItemIds = itemIds.subList(startIdx, endIdx);
		// Fetch backlog items for this page
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(paginatedItemIds));
		return mongoTemplate.find(query, BacklogItem.class);
	}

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

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getTeamsWithLevel(String id, Map<String, Object> params) throws Exception {
		Map<String, Object> teamsColor = null;
		Map<String, Object> result = new HashMap<>();
		try {
			// This is the caller's map, not a copy, so the caller sees "groupBy" set to "Teams"
			// afterwards.
			Map<String, Object> teamParams = params;
			teamParams.put("groupBy", "Teams");
			teamsColor = this.getBacklogItemsWithLevel(id, teamParams);
			Map<String, Object> resultData = (Map<String, Object>) teamsColor.get("result");
			List<Map<String, Object>> items = (List<Map<String, Object>>) resultData.get("items");
			// Each grouped entry carries its group key as a map under "_id", and its "id" holds
			// the team id.
			List<String> idList = items.stream()
					.map(item -> (String) ((Map<String, Object>) item.get("_id")).get("id")).collect(Collectors.toList());
			List<Team> teams = teamRepository.findTeamsByIdIn(idList);
			// toMap throws on a repeated team id or a null color. Like any failure here, that is
			// logged and an empty result is returned instead of thrown.
			Map<String, String> teamsWithColors = teams.stream().collect(Collectors.toMap(BaseEntity::getId, Team::getColor));
			result.put("teamsWithColor", teamsWithColors);
		} catch (Exception e) {
			LOGGER.error("Error processing getTeamsWithLevel()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	private String artRelation(String artId) {
		return "artRelationMap." + artId;
	}

	private String childRelation(final String artId) {
		return "childRelationMap." + artId;
	}

	private String parentRelation(final String artId) {
		return "parentRelationMap." + artId;
	}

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

	@Override
	public List<BacklogItem> fetchParentItemsFromBacklog(List<BacklogItem> items, String releaseTrainId) throws Exception {
		// A set keeps a parent shared by several items to a single fetch.
		Set<String> parentIds = new HashSet<>();
		for (BacklogItem item : items) {
			// Items with no parent links for this release train add nothing.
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
		// An empty id set returns an empty list without a repository call.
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
			// Requires an authenticated SecureUser principal. A missing tenant becomes the text
			// "null" and matches no documents.
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			
			// Ids that are not valid ObjectIds are dropped silently. If none remain, empty counts
			// are returned without querying.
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
			// No disk use is allowed. The pipeline has only $match and $project, so no stage has
			// to buffer the whole result.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(false).build();
			dbCursor = collection.aggregate(pipelines, ao);
			
			// Process results
			while (dbCursor.hasNext()) {
				DBObject item = dbCursor.next();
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
							// Only the first parent link under this release train is used. A child
							// linked to several parents counts toward the first one only, even
							// when $match selected it through a later link.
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
				// The first parent may not be one of the requested ids; such children are skipped
				// rather than added as new entries.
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
			// Failures are logged and rethrown here, unlike the other lookups in this class, which
			// swallow them.
			throw e;
		} finally {
			// The server cursor is closed whether processing finished or threw.
			if (dbCursor != null) dbCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Helper method to determine if an item is planned (has start and end dates)
	 */
	private boolean isItemPlanned(DBObject item, String releaseTrainId) {
		try {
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
			
			// The iteration path fallback applies only to TFS accounts with iterationPathDates set
			// to 0. Every other case needs both StartDate and EndDate on the item.
			if (isTfs && iterationPathDates != null && iterationPathDates == 0) {
				// TFS with iterationPathDates = 0: consider both actual dates and iteration path dates
				Object tfsIterationPath = fields.get("tfsIterationPath");
				Object startDate = fields.get("StartDate");
				Object endDate = fields.get("EndDate");
				
				// Both branches return true whenever either the item's own dates or the iteration
				// path dates are complete. The preference only changes which source is checked
				// first, not the outcome.
				if (datePreference != null && datePreference == 1) {
					// Prefer iteration path dates, then actual dates
					if (tfsIterationPath != null && tfsIterationMap != null) {
						// The iteration map is keyed by the path's text form.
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
					// The iteration data keeps its end as "finishDate" under "attributes". It is
					// returned as "endDate" so callers read both sources the same way.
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
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			
			// Get the item details
			org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
			// An itemId that is not a valid ObjectId throws here and is reported as success=false
			// with the exception message.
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
			
			// The string "null", not a Java null, marks an unresolved group. It is also returned
			// for an unknown targetGroupBy.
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
							// Relations are scanned in the item's own order, so the first section
							// on this board wins. A null boardId throws, is logged as a warning,
							// and yields "null".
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
		// The status title, not the status id, serves as the group key.
		if (item.getStatus() != null && item.getStatus().getTitle() != null) {
			return item.getStatus().getTitle();
		}
		return "null";
	}
	
	/**
	 * Resolve batch group ID from item's batch relations
	 */
	private String resolveBatchGroupId(BacklogItem item, String releaseTrainId) {
		if (item.getBatchRelations() != null && !item.getBatchRelations().isEmpty()) {
			for (BaseItemLink batchRelation : item.getBatchRelations()) {
				// The first batch link for this release train wins, and its base item id is
				// returned as is, even when it is null.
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
		if (item.getTeamContainerRelations() != null && !item.getTeamContainerRelations().isEmpty()) {
			// Get unique team IDs from all team container relations for this release train
			Set<String> teamIds = new HashSet<>();
			for (BaseItemLink teamRelation : item.getTeamContainerRelations()) {
				if (releaseTrainId.equals(teamRelation.getReleaseTrainId()) && teamRelation.getTeamId() != null) {
					teamIds.add(teamRelation.getTeamId());
				}
			}
			// With several teams in this release train, HashSet order decides which one is
			// returned, so the pick is not stable.
			return teamIds.isEmpty() ? "null" : teamIds.iterator().next();
		}
		return "null";
	}
	
	/**
	 * Resolve container group ID from item's team container relations
	 */
	private String resolveContainerGroupId(BacklogItem item, String releaseTrainId) {
		if (item.getTeamContainerRelations() != null && !item.getTeamContainerRelations().isEmpty()) {
			// Get unique container (sprint) IDs from all team container relations for this release train
			Set<String> containerIds = new HashSet<>();
			for (BaseItemLink containerRelation : item.getTeamContainerRelations()) {
				if (releaseTrainId.equals(containerRelation.getReleaseTrainId()) && containerRelation.getSprintId() != null) {
					containerIds.add(containerRelation.getSprintId());
				}
			}
			// With several sprints in this release train, HashSet order decides which one is
			// returned, so the pick is not stable.
			return containerIds.isEmpty() ? "null" : containerIds.iterator().next();
		}
		return "null";
	}
	
}
