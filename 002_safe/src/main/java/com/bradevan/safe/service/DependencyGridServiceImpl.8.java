package com.bradevan.safe.service;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.DependencyExplorerFilter;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

	// Cache for metadata such as tfsLinkType
	private Map<String, Object> metadataCache = new ConcurrentHashMap<>();
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	public void applyFilterOnBacklogItems(Map<String, Object> filters, List<Document> pipeline, List<ItemJiraDependency> orgDependencies) {
		List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
		Map<String, Map<String, Object>> metaById = new HashMap<>();

		if (metaList != null) {
			for (Map<String, Object> metaItem : metaList) {
				Object idObj = metaItem.get("id");
				if (idObj != null) {
					metaById.put(String.valueOf(idObj), metaItem);
				}
			}
		}

		 filters.forEach((key, value) -> {
	            switch (key) {

	            case "search":
					String searchText = getFilterString(filters, "search");
					if (PropertyValidator.isValid(searchText)) {
						Document searchMatch = new Document("$or", Arrays.asList(
							new Document("title", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i")),
							new Document("almItemId", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i")),
							new Document("kendisKey", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i"))
						));
						pipeline.add(new Document("$match", searchMatch));
					}
					break;
	                
	            case "title": {
	            	 List<String> titleTexts = getFilterList(filters, "title");
	            	 
	            	 if (titleTexts != null && !titleTexts.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("title", new Document("$in", titleTexts))));
	            	 }
	                break;
	            }
	            
	            case "item_id": {
	            	 List<String> idTexts = getFilterList(filters, "item_id");
	            	 
	            	 if (idTexts != null && !idTexts.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("almItemId", new Document("$in", idTexts))));
	            	 }
	                 break;
	            }

	            case "project": {
	            	List<String> projects = getFilterList(filters, "project");
	            	 
	            	 if (projects != null && !projects.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("fields.tfsProject", new Document("$in", projects))));
	            	 }
	                 break;
	            }
	            
	            case "areaPath": {
	            	List<String> tfsAreaPaths = getFilterList(filters, "areaPath");
	            	 
	            	 if (tfsAreaPaths != null && !tfsAreaPaths.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("fields.tfsAreaPath", new Document("$in", tfsAreaPaths))));
	            	 }
	                 break;
	            }
	            
	            case "iterationPath": {
	            	List<String> tfsIterationPaths = getFilterList(filters, "iterationPath");
	            	 
	            	 if (tfsIterationPaths != null && !tfsIterationPaths.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("fields.tfsIterationPath", new Document("$in", tfsIterationPaths))));
	            	 }
	                 break;
	            }
	            
	            case "status": {
	            	List<String> statusIds = getFilterList(filters, "status");
	            	 
	            	 if (statusIds != null && !statusIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("status.$id", new Document("$in", KendisUtils.getListAsObjectIds(statusIds)))));
	            	 }
	                 break;
	            }
	            
	            case "tfsItemType": {
	            	List<String> tfsItemType = getFilterList(filters, "tfsItemType");
	            	 
	            	 if (tfsItemType != null && !tfsItemType.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("type", new Document("$in", tfsItemType))));
	            	 }
	                 break;
	            }
	            
	            case "teams": {
	            	List<String> teamIds = getFilterList(filters, "teams");
	            	 
	            	 if (teamIds != null && !teamIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("teamContainerRelations.teamId", new Document("$in", teamIds))));
	            	 }
	                 break;
	            }
	            
	            case "sprintsKendis": {
	            	List<String> sprintIds = getFilterList(filters, "sprintsKendis");
	            	 
	            	 if (sprintIds != null && !sprintIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("teamContainerRelations.sprintId", new Document("$in", sprintIds))));
	            	 }
	                 break;
	            }
	            
	            case "kendisBoards": {
	            	List<String> sessionIds = getFilterList(filters, "kendisBoards");
	            	 
	            	 if (sessionIds != null && !sessionIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("boardRelations.sessionId", new Document("$in", sessionIds))));
	            	 }
	                 break;
	            }
	            
	            case "solutionBoards": {
	            	List<String> solutionBoardIds = getFilterList(filters, "solutionBoards");
	            	 
	            	 if (solutionBoardIds != null && !solutionBoardIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("solutionRelations.solutionId", new Document("$in", solutionBoardIds))));
	            	 }
	                 break;
	            }

	            case "batches": {
	            	List<String> batchIds = getFilterList(filters, "batches");

	            	 if(batchIds!=null && !batchIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("batchRelations.baseItemId", new Document("$in", batchIds))));
	            	 }
	            	
					break;
				}
	            
	            case "_noGroupField":{
	            	String noGroupFieldBl = (String) filters.get("_noGroupField");
	            	if (PropertyValidator.isValid(noGroupFieldBl)) {
	            		addNoGroupMatch(noGroupFieldBl, true, filters, pipeline);
	            	}
	            	break;
	            }
	            
	            case "hasDependency": {
	            	String hasDependencyVal = getFilterString(filters, "hasDependency");
	            	if (PropertyValidator.isValid(hasDependencyVal) && orgDependencies != null && !orgDependencies.isEmpty()) {
	            		java.util.Set<ObjectId> backlogItemIdsWithDeps = new java.util.HashSet<>();
	            		for (ItemJiraDependency dep : orgDependencies) {
	            			if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
	            				backlogItemIdsWithDeps.add(new ObjectId(dep.getSourceBacklogItemId()));
	            			}
	            			if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
	            				backlogItemIdsWithDeps.add(new ObjectId(dep.getTargetBacklogItemId()));
	            			}
	            		}
	            		
	            		if (hasDependencyVal.equalsIgnoreCase("yes")) {
	            			pipeline.add(new Document("$match", new Document("_id", new Document("$in", new ArrayList<>(backlogItemIdsWithDeps)))));
	            		} else if (hasDependencyVal.equalsIgnoreCase("no")) {
	            			pipeline.add(new Document("$match", new Document("_id", new Document("$nin", new ArrayList<>(backlogItemIdsWithDeps)))));
	            		}
	            	}
	            	break;
	            }

				default: {

					Map field = metaById.get(key);

					// Check if it's a Tfs field
					Object tfsObj = null;
					if (field != null) {
						tfsObj = field.get("tfs");
					}
					// Fields without a "tfs" flag are treated as Tfs fields
					boolean isTfs = true;
					if (tfsObj instanceof Boolean) {
						isTfs = (Boolean) tfsObj;
					} else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
						isTfs = true;
					}

					// Extract values from filters
					Object fieldValue = filters.get(key);
					List<Object> values = new ArrayList<>();

					if (PropertyValidator.isValid(fieldValue)) {
						if (fieldValue instanceof List) {
							values.addAll((List<?>) fieldValue);
						} else {
							values.add(fieldValue);
						}

						// Apply LIKE queries for TFS fields only
						if (isTfs && !values.isEmpty() && !key.equalsIgnoreCase("statsFilter")
								&& !key.equalsIgnoreCase("meta")) {
							String sanitizedKey = key.replace(".", "_");

							List<String> stringPatterns = new ArrayList<>();
							List<Integer> intValues = new ArrayList<>();
							List<Boolean> boolValues = new ArrayList<>();
							List<Double> doubleValues = new ArrayList<>();

							for (Object val : values) {
								if (val != null) {
									stringPatterns.add(String.valueOf(val));
								}
								try {
									if (val instanceof String) {
										try {
											intValues.add(Integer.parseInt((String) val));
										} catch (NumberFormatException e) {
										}
										String strVal = ((String) val).toLowerCase().trim();
										if ("true".equals(strVal))
											boolValues.add(true);
										else if ("false".equals(strVal))
											boolValues.add(false);
										try {
											doubleValues.add(Double.parseDouble((String) val));
										} catch (NumberFormatException e) {
										}
									}
								} catch (Exception e) {
								}
							}

							List<org.bson.Document> orConditions = new ArrayList<>();

							if (!stringPatterns.isEmpty()) {
								int count = 0;
								for (String pattern : stringPatterns) {
									if (count >= 30)
										break;
									String escapedPattern = pattern.replaceAll("[.*+?^${}()|\\[\\]\\\\]", "\\\\$0");
									orConditions.add(new org.bson.Document("almFields." + sanitizedKey,
											new org.bson.Document("$regex", escapedPattern).append("$options", "i")));
									count++;
								}
							}
							if (!intValues.isEmpty()) {
								orConditions
										.add(new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", intValues)));
							}
							if (!boolValues.isEmpty()) {
								orConditions
										.add(new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", boolValues)));
							}
							if (!doubleValues.isEmpty()) {
								orConditions.add(
										new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", doubleValues)));
							}

							if (!orConditions.isEmpty()) {
								pipeline.add(new org.bson.Document("$match", new org.bson.Document("$or", orConditions)));
							}
						}
					}
					break;
				}
                 
	            }

	        });
	}
	
	/**
	 * Collect almAccountIds from selected boards (or derive from solution board piSessions).
	 */
	private List<String> collectAlmAccountIdsFromBoards(DependencyExplorerRequestDTO request) {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		List<String> almAccountIds = new ArrayList<>();
		Query sessionQuery = new Query();
		sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		if (request.getSelectedBoards() != null) {
			sessionQuery.addCriteria(Criteria.where("activeSessionBoard").in(request.getSelectedBoards()));
		} else if (request.getSelectedSolBoards() != null) {
			List<String> allSessionIds = new ArrayList<>();
			for (Map<String, Object> solutionBoard : request.getSelectedSolBoards()) {
				List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
				if (piSessions != null && !piSessions.isEmpty()) {
					allSessionIds.addAll(piSessions);
				}
			}
			sessionQuery.addCriteria(Criteria.where("_id").in(allSessionIds));
		}
		sessionQuery.addCriteria(Criteria.where("archive").is(false));
		sessionQuery.fields().include("almConfigurations").include("tfsAlmConfigurations");
		List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
		for (Session session : sessions) {
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				for (AlmConfigurations almConfig : session.getAlmConfigurations()) {
					if (almConfig.getAlmAccount() != null && almConfig.getAlmAccount().getId() != null) {
						almAccountIds.add(almConfig.getAlmAccount().getId());
					}
				}
			}
			if (session.getTfsAlmConfigurations() != null
					&& session.getTfsAlmConfigurations().getAlmAccount() != null
					&& session.getTfsAlmConfigurations().getAlmAccount().getId() != null) {
				almAccountIds.add(session.getTfsAlmConfigurations().getAlmAccount().getId());
			}
		}
		return almAccountIds;
	}
	
	@Override
	public Map<String, Object> getItemDependenciesForTree(String itemId, String boardId, List<String> piSessions) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Map<String, Object> response = new HashMap<>();
		
		// Build query for Item collection to get jiraDependencies
		Query itemQuery = new Query();
		itemQuery.addCriteria(Criteria.where("tenant").is(tenant));
		itemQuery.addCriteria(new Criteria().orOperator(
			Criteria.where("tfsId").is(itemId),
			Criteria.where("jiraKey").is(itemId)
		));
		
		// Add board filter if provided
		if (PropertyValidator.isValid(boardId)) {
			itemQuery.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
		} else if (PropertyValidator.isValid(piSessions)) {
			Set<String> sessionBoardIds = getSessionBoardIdsFromSessions(piSessions, tenant);
			if (!sessionBoardIds.isEmpty()) {
				List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
				for (String sbId : sessionBoardIds) {
					sessionBoardObjectIds.add(new ObjectId(sbId));
				}
				itemQuery.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardObjectIds));
			}
		}
		
		itemQuery.fields()
			.include("jiraDependencies")
			.include("title")
			.include("tfsId")
			.include("jiraId")
			.include("jiraKey")
			.include("tfsProject")
			.include("tfsAreaPath")
			.include("jiraFieldByKey")
			.include("tfsItemType")
			.include("tfsIterationPath");
		
		Item item = mongoTemplate.findOne(itemQuery, Item.class);
		
		if (item == null) {
			response.put("items", new ArrayList<>());
			return response;
		}
		
		// Fetch the items referenced by the dependencies
		Map<String, Item> itemNamesMap = new HashMap<>();
		List<ItemJiraDependency> jiraDependencies = item.getJiraDependencies();
		if (PropertyValidator.isValid(jiraDependencies)) {
			itemNamesMap = batchFetchItemNames(jiraDependencies, null);
		}
		
		// Get cached tfsLinkType metadata
		Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
		
		// Empty map for sessionBoardsToSessionsMap
		Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
		
		// Use existing conversion method, passing null for targetFilters in tree view (no filtering)
		List<Map<String, Object>> dtoList = convertItemsToDto(
			Arrays.asList(item),
			itemNamesMap,
			tfsLinkTypeMap,
			mapSessionBoardsToSessions,
			null  // No filtering for tree view
		);
		
		if (!dtoList.isEmpty()) {
			response.put("items", dtoList);
		} else {
			response.put("items", new ArrayList<>());
		}
		
		return response;
	}
	
	@Override
	public Map<String, Object> getIBacklogItemDependenciesForTree(List<String> itemIds, String almAccountId) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Map<String, Object> response = new HashMap<>();
		
		// Build query for BacklogItem collection
		Query backlogItemQuery = new Query();
		backlogItemQuery.addCriteria(Criteria.where("tenant").is(tenant));
		backlogItemQuery.addCriteria(Criteria.where("almItemId").in(itemIds));
		backlogItemQuery.addCriteria(Criteria.where("almAccountId").is(almAccountId));
		backlogItemQuery.addCriteria(Criteria.where("archive").is(false));
		backlogItemQuery.fields()
			.include("_id")
			.include("almItemId")
			.include("storyPoints")
			.include("almType");
		
		List<BacklogItem> backlogItems = mongoTemplate.find(backlogItemQuery, BacklogItem.class);
		
		if (PropertyValidator.isValid(backlogItems)) {
			// Extract backlog item IDs
			List<String> backlogItemIds = new ArrayList<>();
			for (BacklogItem bg : backlogItems) {
				backlogItemIds.add(bg.getId());
			}
			
			// Query ItemJiraDependency collection for backlog item IDs with isOrg: true
			Query dependencyQuery = new Query();
			dependencyQuery.addCriteria(Criteria.where("tenant").is(tenant));
			dependencyQuery.addCriteria(Criteria.where("archive").is(false));
			dependencyQuery.addCriteria(Criteria.where("isOrg").is(true));
			dependencyQuery.addCriteria(Criteria.where("almId").is(almAccountId));
			dependencyQuery.addCriteria(new Criteria().orOperator(
				Criteria.where("sourceBacklogItemId").in(backlogItemIds),
				Criteria.where("targetBacklogItemId").in(backlogItemIds)
			));
			
			List<ItemJiraDependency> dependencies = mongoTemplate.find(dependencyQuery, ItemJiraDependency.class);
			
			// Collect all unique IDs and fetch backlog items
			Map<String, Map<String, String>> backlogItemNamesMap = batchFetchBacklogItems(dependencies, null);
			
			// Get cached tfsLinkType metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
			
			// Use existing conversion method, passing null for targetFilters in tree view (no filtering)
			List<Map<String, Object>> dtoList = convertBacklogItemsToDto(
				backlogItems,
				dependencies,
				backlogItemNamesMap,
				tfsLinkTypeMap,
				null  // No filtering for tree view
			);
			
			if (!dtoList.isEmpty()) {
				response.put("items", dtoList);
			}
		}
		
		return response;
	}
	
	@Override
	public DependencyExplorerFilter saveDependencyExplorerFilter(Map<String, Object> payload) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		DependencyExplorerFilter entity = null;
		Object idObj = payload.get("id");

		// Update existing filter if ID is present
		if (idObj != null && PropertyValidator.isValid(idObj.toString())) {
			String id = idObj.toString();
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

			Update update = new Update();
			if (PropertyValidator.isValid(payload.get("title"))) {
				update.set("title", payload.get("title"));
			}
			if (payload.containsKey("description")) {
				update.set("description", payload.get("description"));
			}
			if (PropertyValidator.isValid(payload.get("filters"))) {
				update.set("filters", payload.get("filters"));
			}
			if (PropertyValidator.isValid(payload.get("context"))) {
				update.set("context", payload.get("context"));
			}
			if (payload.containsKey("selectedColumns")) {
				update.set("selectedColumns", payload.get("selectedColumns"));
			}
			if (payload.containsKey("groupBy")) {
				update.set("groupBy", payload.get("groupBy"));
			}
			if (payload.containsKey("isPrivate")) {
				Boolean isPrivate = (Boolean) payload.get("isPrivate");
				update.set("isPrivate", isPrivate);
				// If set to private, set userId to current user; otherwise null
				if (Boolean.TRUE.equals(isPrivate)) {
					update.set("userId", UserContextUtil.getUserContext().getLoggedInUser().getId());
				} else {
					update.set("userId", null);
				}
			}

			mongoTemplate.findAndModify(query, update, DependencyExplorerFilter.class);
			entity = mongoTemplate.findOne(query, DependencyExplorerFilter.class);
			if (entity != null) {
				return entity;
			}
		}

		// Create new filter
		entity = new DependencyExplorerFilter();
		entity.setTenant(tenant);
		entity.setTitle((String) payload.getOrDefault("title", ""));
		entity.setDescription((String) payload.getOrDefault("description", ""));
		entity.setFilters((String) payload.getOrDefault("filters",
				"{}"));
		entity.setContext((String) payload.getOrDefault("context",
				"{}"));
		entity.setIsGlobal((Boolean) payload.getOrDefault("isGlobal", true));
		entity.setContextId((String) payload.get("contextId"));
		entity.setContextType((String) payload.get("contextType"));
		entity.setSelectedColumns((String) payload.get("selectedColumns"));
		entity.setGroupBy((String) payload.get("groupBy"));
		Boolean isPrivate = (Boolean) payload.getOrDefault("isPrivate", false);
		entity.setIsPrivate(isPrivate);
		if (Boolean.TRUE.equals(isPrivate)) {
			User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
			entity.setUserId(currentUser.getId());
		}

		mongoTemplate.save(entity);
		return entity;
	}
}
