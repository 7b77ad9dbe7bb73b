package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService{
	
	@Autowired
	GraphRepositoryImpl graphRepository;
	@Autowired
	CanvasBoardRepository canvasBoardRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);	
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private CollaborationTypeServiceImpl collaborationTypeService;
	
	@Autowired
	private CanvasBoardLegacyMigrationService legacyMigrationService;
	
	@Override
	public ResponseEntity<Object> createBoardUsingCollaborationLink(Map board){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();  
		CanvasBoard canvasBoard = null;
		try {
			List<Map> updatedSolutionBoards=new ArrayList<Map>();
			List<Session> sessions=new ArrayList<Session>();
			canvasBoard = new CanvasBoard();
			if(PropertyValidator.isValid(board.get("title"))) {
				canvasBoard.setTitle(board.get("title").toString());
			}
			if(PropertyValidator.isValid(board.get("description"))) {
				canvasBoard.setDescription(board.get("description").toString());
			}
			if(PropertyValidator.isValid(board.get("context"))) {
				canvasBoard.setContext((Map) board.get("context"));
			}
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			canvasBoard.setType("");
			if(PropertyValidator.isValid(board.get("backgroundColor"))) {
				canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
			}
			if(PropertyValidator.isValid(board.get("backgroundPattern"))) {
				canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
			}
			setupBoardAssociations(canvasBoard, board);
			Collaborator collaborator = new Collaborator();
			// The creator is the only collaborator at first, with access "3" and admin rights.
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			
			// The board is saved first because its generated id is stamped on every copied node
			// and link below.
			canvasBoard = canvasBoardRepository.save(canvasBoard);
			
			Gson gson = new Gson();
			Type T = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
			
			String templateId = (String) board.get("templateId");
			// Without a templateId the bundled retro template is used. A failed load returns 500,
			// but the board saved above remains.
			if(!PropertyValidator.isValid(templateId)) {
				String nodes = loadTemplateFromResource("planning-retro-template.json");
				if(!PropertyValidator.isValid(nodes)) {
					LOGGER.error("Failed to load planning retro template from resource file");
					responseJson.put("error", "Failed to load default template");
					return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				List<HashMap<String, Object>> requestMap = gson.fromJson(nodes, T);
				if(PropertyValidator.isValid(requestMap)) {
					// Each template node is tied to the new board before saving.
					for(int i=0; i < requestMap.size(); i++) {
						Map node = requestMap.get(i);
						node.put("boardId",canvasBoard.getId()); 
					}	
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",requestMap);
					saveNode(params);
				}
				// Here "nodes" holds the raw JSON text, while the template branch below puts a
				// list of maps under the same key.
				responseJson.put("nodes", nodes);
			}else {
				CanvasBoard template = canvasBoardRepository.findOne((String) board.get("templateId"));
				// A template from another tenant returns 200 with an empty body, after the new
				// board has already been saved.
				if(template != null && !Objects.equals(template.getTenant(),
						UserContextUtil.getUserContext().getCurrentCompany().getTenant())) {
					LOGGER.error("Template board not found for templateId: {}", templateId);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
				List<Map> nodes = graphRepository.findNodesByBoradId(template.getId(),null);
				List<Map> links = graphRepository.findLinksByBoardId(template.getId(),null);
				if(PropertyValidator.isValid(nodes)) {
					for(int i=0; i < nodes.size(); i++) {
						Map node = nodes.get(i);
						node.put("boardId",canvasBoard.getId()); 
						// The template's tenant field is dropped so the copy does not carry it
						// over.
						node.remove("tenant");
					}
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",nodes);
					saveNode(params);
				}if(PropertyValidator.isValid(links)) {
					for(int i=0; i < links.size(); i++) {
						links.get(i).put("boardId",canvasBoard.getId()); 
						links.get(i).remove("tenant");
					}
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",links);
					saveLink(params);
				}
				responseJson.put("nodes", nodes);
			}	
			responseJson.put("board", canvasBoard);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	 /**
	  * Builds one AND query from base, context, search, filter and tenant criteria, then returns
	  * one page of boards. Any exception is logged and yields the list held so far.
	  */
	 @Override
	 public List<CanvasBoard> findCollabBoardsById(String id, Map payload) {
	        List<CanvasBoard> boards = new ArrayList<>();
	        try {
	            long totalCount = 0;
	            String subContext = (String) payload.get("subContext");
	            Map<String, String> context = (Map<String, String>) payload.get("context");
	            Integer page = (Integer) payload.get("page");
	            Integer pageSize = (Integer) payload.get("pageSize");
	            String defaultTypeOrigin = (String) payload.get("defaultTypeOrigin");
	            String collabType = (String) payload.get("collabType");

	            // A missing or negative page falls back to 0, and a missing or non-positive
	            // pageSize falls back to 10.
	            if (page == null || page < 0) {
	                page = 0;
	            }

	            if (pageSize == null || pageSize < 1) {
	                pageSize = 10;
	            }

	            Map<String, List<String>> filterMap = new HashMap<>();
	            String searchQuery = null;

	            // For a session board, the id passed in is the active session board's id. It is
	            // replaced by its session's id, and the "session" context entry is rewritten only
	            // if that key is already present.
	            if (PropertyValidator.isValid(payload.get("idContext"))
	                    && "sessionBoard".equals(payload.get("idContext").toString())) {
	                Session session = sessionRepository.findByActiveSessionBoard(id);
	                id = session.getId();
	                if (context != null && context.containsKey("session")) {
	                    context.put("session", id);
	                }
	            }

	            List<Map<String, Object>> filters = (List<Map<String, Object>>) payload.get("filter");
	            if (PropertyValidator.isValid(filters)) {
	                // A "search" entry with a string value sets the text search, and the last one
	                // wins. Entries with list values become field filters, and a repeated key
	                // keeps the last list. Other value types are ignored.
	                for (Map<String, Object> filter : filters) {
	                    for (Map.Entry<String, Object> entry : filter.entrySet()) {
	                        String key = entry.getKey();
	                        Object value = entry.getValue();
	                        if ("search".equals(key) && value instanceof String) {
	                            searchQuery = (String) value;
	                        } else if (value instanceof List) {
	                            filterMap.put(key, (List<String>) value);
	                        }
	                    }
	                }
	            }
	            int skip = page * pageSize;

	            // Only the first entry of context is used. The map must be non-empty, and with
	            // several entries the chosen one depends on the map's iteration order.
	            Map.Entry<String, String> entry = context.entrySet().iterator().next();
	            String contextKey = entry.getKey();
	            // String.valueOf turns a null value into the text "null", which is then compared
	            // literally.
	            String contextValue = (String) String.valueOf(entry.getValue());
	            String flag = (String) payload.get("flag");

	            // Migration runs before the query is built, so boards migrated here are already
	            // counted and returned by this same call.
	            if ("session".equals(flag)) {
	                if (legacyMigrationService.hasLegacySessionBoards(contextValue)) {
	                    LOGGER.info("Found legacy session boards for sessionId: {}. Starting migration...",
	                            contextValue);
	                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySessionBoards(contextValue);
	                    LOGGER.info("Successfully migrated {} legacy session boards", migratedBoardIds.size());
	                }
	            } else if ("solution".equals(flag)) {
	                if (legacyMigrationService.hasLegacySolutionBoards(contextValue)) {
	                    LOGGER.info("Found legacy solution boards for solutionBoardId: {}. Starting migration...",
	                            contextValue);
	                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySolutionBoards(contextValue);
	                    LOGGER.info("Successfully migrated {} legacy solution boards", migratedBoardIds.size());
	                }
	            }

	            List<Criteria> criteriaList = getBaseBoardCriteria();

	            if ("session".equals(flag)) {
	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultSessionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin,
	                            contextValue);
	                } else {
	                    // new ObjectId throws when collabType is not a valid hex object id. The
	                    // catch below then logs it and the method returns an empty list without
	                    // paginationInfo.
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("sessions").in(id)));
	                }
	            } else if ("solution".equals(flag)) {
	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultSolutionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin);
	                } else {
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("solutionBoards").in(id)));
	                }
	            } else if ("workspace".equals(flag)) {
	                // The workspace flag treats id as a workspace key. If no workspace is found,
	                // an empty list is returned and paginationInfo is not set.
	                WorkSpace workSpace = workSpaceRepository.findByKey(id);
	                if (!PropertyValidator.isValid(workSpace)) {
	                    LOGGER.error("Workspace is null for workspace key: {}", id);
	                    return new ArrayList<>();
	                }

	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultCollectionsCriteria(id, collabType, contextKey, criteriaList, workSpace, contextValue,
	                            defaultTypeOrigin);
	                } else {
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("workSpaces").in(workSpace)));
	                }
	            }

	            if (PropertyValidator.isValid(searchQuery) && !searchQuery.trim().isEmpty()) {
	                // search text is matched literally, not as a regular expression
	                String quotedSearch = Pattern.quote(searchQuery.trim());
	                Criteria searchCriteria = new Criteria().orOperator(
	                		Criteria.where("title").regex(quotedSearch, "i"),
	                		Criteria.where("description").regex(quotedSearch, "i"));
	                criteriaList.add(searchCriteria);
	            }

	            addFilterCriteriaToList(filterMap, criteriaList);
	            // The tenant check is added for every flag, including an unknown flag, which then
	            // matches only on the base, search, filter and tenant criteria.
	            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
	            criteriaList.add(Criteria.where("tenant").is(tenant));

	            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
	            Query query = new Query(combined);
	            // Without sort parameters, results are ordered by createdOn, newest first.
	            Map<String, Object> sortParams = (Map<String, Object>) payload.get("sort");
	            String sortField = "createdOn";
	            boolean ascending = false;

	            if (PropertyValidator.isValid(sortParams)) {
	                String field = (String) sortParams.get("field");
	                Boolean isAscending = (Boolean) sortParams.get("ascending");
	                if (PropertyValidator.isValid(field)) {
	                    sortField = field;
	                }
	                if (isAscending != null) {
	                    ascending = isAscending;
	                }
	            }

	            // The count uses the same query before paging, so totalItems covers every match,
	            // not just this page.
	            totalCount = mongoTemplate.count(query, CanvasBoard.class);

	            boards = findContextBasedCollabBoards(page, pageSize, query, sortField, ascending);

	            if (boards != null && !boards.isEmpty()) {
	                filterArchivedCollectionsFromBoards(boards);
	            }

	            // paginationInfo is written back into the caller's payload map rather than
	            // returned.
	            if (boards != null) {
	                List<Team> teamsMeta = fetchTeamsForBoards(boards);
	                Map<String, Object> paginationInfo = new HashMap<>();
	                paginationInfo.put("totalItems", totalCount);
	                paginationInfo.put("currentPage", page);
	                paginationInfo.put("pageSize", pageSize);
	                // With pageSize at least 1 there is no division by zero. For example, 25
	                // matches with pageSize 10 give 3 pages, and 0 matches give 0.
	                paginationInfo.put("totalPages", (int) Math.ceil((double) totalCount / pageSize));
	                paginationInfo.put("teamsMeta", teamsMeta);
	                payload.put("paginationInfo", paginationInfo);
	            }
	        } catch (Exception e) {
	            LOGGER.error("Error fetching boards related to particular context for id: {}, error: {}", id,
	                    e.getMessage(), e);
	        }
	        return boards;
	    }

	    /**
	     * Every board query excludes rows with rowStatus -1, archived boards and templates.
	     */
	    private List<Criteria> getBaseBoardCriteria() throws Exception {
	        List<Criteria> criteriaList = new ArrayList<>();
	        criteriaList.add(Criteria.where("rowStatus").ne(-1));
	        criteriaList.add(Criteria.where("archived").ne(true));
	        criteriaList.add(Criteria.where("type").ne("template"));
	        return criteriaList;
	    }

	    /**
	     * Picks criteria by defaultTypeOrigin "sessionTeam" first, otherwise by collabType
	     * "general" or "inspect". Any other combination adds no context criteria.
	     */
	    private void addDefaultSessionBoardCriteria(String id, String collabType, String contextKey,
	            List<Criteria> criteriaList, String defaultTypeOrigin, String contextValue) throws Exception {
	        if ("sessionTeam".equals(defaultTypeOrigin)) {
	            // Finds team default types whose teams map entry for this session id equals
	            // collabType.
	            Query teamTypeQuery = new Query(
	                    new Criteria().andOperator(Criteria.where("defaultOrigin").is("sessionTeam"),
	                            Criteria.where("teams." + id).is(collabType)));
	            List<CollaborationType> teamTypes = mongoTemplate.find(teamTypeQuery, CollaborationType.class);
	            List<String> teamTypeIds = teamTypes.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            // A board matches when its team area for this session is collabType or its type is
	            // one of those team types.
	            criteriaList.add(new Criteria()
	            		.andOperator(
			            		new Criteria().orOperator(Criteria.where("piTeamArea." + id).is(collabType),
			                            Criteria.where("collaborationType").in(teamTypeIds)),
			            		Criteria.where("type").ne("template")));
	            
	            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
	            Query query = new Query(combined);
	        } else if ("general".equals(collabType)) {
	            Map contextPayload = new HashMap<>();
	            contextPayload.put("context", contextKey);
	            List<CollaborationType> types = collaborationTypeService.getTypesRelatedToContext(id, contextPayload);
	            List<String> linkedTypeIds = types.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            Query generalTypeQuery = new Query(new Criteria().andOperator(
	            		Criteria.where("defaultOrigin").is("session"),
	            		Criteria.where("title").is("general")));
	            List<CollaborationType> generalTypes = mongoTemplate.find(generalTypeQuery, CollaborationType.class);
	            List<String> generalTypeIds = generalTypes.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            Query excludedTypeQuery = new Query(
	            		new Criteria().orOperator(Criteria.where("defaultOrigin").is("sessionInspect"),
	                        Criteria.where("defaultOrigin").is("sessionTeam")));

	            Query nonGeneralQuery = new Query(new Criteria().andOperator(
	            		Criteria.where("defaultOrigin").exists(true),
	                    Criteria.where("sessions").in(id)));

	            List<CollaborationType> excludedTypes = mongoTemplate.find(excludedTypeQuery, CollaborationType.class);
	            List<CollaborationType> nonGeneralTypes = mongoTemplate.find(nonGeneralQuery, CollaborationType.class);

	            List<String> excludedTypeIds = excludedTypes.stream().map(BaseEntity::getId)
	                    .collect(Collectors.toList());
				// The inspect and team default types are added here so the third branch below
				// leaves out boards of those types.
				linkedTypeIds.addAll(excludedTypeIds);

	            // A board matches if any of four branches holds: plain general boards of this
	            // session; general boards carrying inspect or team-area markers that belong to
	            // another session; boards whose type is neither linked to the context nor an
	            // inspect/team default, and are either general and tied to the context with no
	            // sessions, or non-general and in this session; and boards whose type is a
	            // defaulted type bound to this session.
	            criteriaList.add(new Criteria().orOperator(
	                    new Criteria().andOperator(
	                            new Criteria().orOperator(
	                            		Criteria.where("piInspectAndAdapt").exists(false),
	                            		Criteria.where("piInspectAndAdapt").size(0)),
	                            new Criteria().orOperator(
	                            		Criteria.where("piTeamArea").exists(false), 
	                            		Criteria.where("piTeamArea").size(0),
	                            		Criteria.where("piTeamArea").is(Collections.emptyMap())),
	                            Criteria.where("collaborationType").in(generalTypeIds),
	                            Criteria.where("sessions").in(id)),

	                    new Criteria().andOperator(
	                            new Criteria().orOperator(
	                                    new Criteria().andOperator(
	                                    		Criteria.where("piInspectAndAdapt").exists(true),
	                                    		Criteria.where("piInspectAndAdapt").not().size(0),
	                                    		Criteria.where("piInspectAndAdapt").ne(id)),
	                                    new Criteria().andOperator(
	                                    		Criteria.where("piTeamArea").exists(true), 
	                                    		Criteria.where("piTeamArea").not().size(0),
	                                    		Criteria.where("piTeamArea").nin(Collections.emptyMap())
                                    	, new Criteria().norOperator(
	                                        Criteria.where("piTeamArea." + id).exists(true)))),
	                            new Criteria().orOperator(
	                                    		Criteria.where("collaborationType").in(generalTypeIds),
	                                    		Criteria.where("session").in(id))),

	                    new Criteria().andOperator(
	                    		Criteria.where("collaborationType").nin(linkedTypeIds),
	                    		Criteria.where("collaborationType").exists(true),
	                            new Criteria().orOperator(
	                            		Criteria.where("piInspectAndAdapt").exists(false),
	                            		Criteria.where("piInspectAndAdapt").size(0)),
	                            new Criteria().orOperator(
	                            		Criteria.where("piTeamArea").exists(false), 
	                            		Criteria.where("piTeamArea").size(0),
	                            		Criteria.where("piTeamArea").is(Collections.emptyMap())),
	                            new Criteria().orOperator(
	                                    new Criteria().andOperator(
	                                    		Criteria.where("collaborationType").in(generalTypeIds),
	                                    		Criteria.where("context." + contextKey).is(contextValue),
	                                    		Criteria.where("sessions").exists(false)),
	                                    new Criteria().andOperator(
	                                    		Criteria.where("collaborationType").nin(generalTypeIds),
	                                    		Criteria.where("sessions").in(id)))),

	                    Criteria.where("collaborationType")
	                            .in(nonGeneralTypes.stream().map(BaseEntity::getId).collect(Collectors.toList()))));

	        } else if ("inspect".equals(collabType)) {
	            // Inspect boards are those of a sessionInspect type tied to the context value, or
	            // those whose piInspectAndAdapt contains this id.
	            Query collabTypeQuery = new Query(Criteria.where("defaultOrigin").is("sessionInspect"));
	            List<CollaborationType> inspectTypes = mongoTemplate.find(collabTypeQuery, CollaborationType.class);
	            List<String> inspectTypeIds = inspectTypes.stream().map(BaseEntity::getId)
	                    .collect(Collectors.toList());

	            criteriaList.add(new Criteria().orOperator(
	                    new Criteria().andOperator(Criteria.where("collaborationType").in(inspectTypeIds),
	                            Criteria.where("context." + contextKey).is(contextValue)),
	                    Criteria.where("piInspectAndAdapt").in(id)));
	        }
	    }

}
