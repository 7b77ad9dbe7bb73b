package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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

/**
 * Spring bean that creates boards from a collaboration link and lists boards for a session,
 * solution or workspace context.
 */
@Component
public class GraphServiceImpl implements GraphService {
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
    private CanvasBoardLegacyMigrationService legacyMigrationService;

    /**
     * Any failure is logged and still answered with 200 OK; the body then holds only the entries
     * put before the failure, possibly none.
     */
    @Override
    public ResponseEntity<Object> createBoardUsingCollaborationLink(Map board) {
        HashMap responseJson = new HashMap();
        try {
            List<Map> links = null;
            CanvasBoard canvasBoard = new CanvasBoard();
            if (PropertyValidator.isValid(board.get("title"))) {
                canvasBoard.setTitle(board.get("title").toString());
            }
            if (PropertyValidator.isValid(board.get("description"))) {
                canvasBoard.setDescription(board.get("description").toString());
            }
            if (PropertyValidator.isValid(board.get("context"))) {
                canvasBoard.setContext((Map)board.get("context"));
            }

            canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
            canvasBoard.setFavorite(false);
            canvasBoard.setLocked(false);
            canvasBoard.setArchived(false);
            canvasBoard.setIsSystem(false);
            canvasBoard.setType("");
            canvasBoard.setBackgroundColor("#ffffff");
            canvasBoard.setBackgroundPattern("dotted");
            setupBoardAssociations(canvasBoard, board);
            Collaborator collaborator = new Collaborator();
            // The creating user becomes the single collaborator and is marked admin.
            collaborator.setAccess("3");
            collaborator.setAdmin(true);
            collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
            List<Collaborator> collaboratorsList=new ArrayList<>();
            collaboratorsList.add(collaborator);
            canvasBoard.setCollaborators(collaboratorsList);
            // The board is saved first because the template nodes and the save parameters need its
            // generated id.
            CanvasBoard savedBoard = (CanvasBoard) this.canvasBoardRepository.save(canvasBoard);
            Gson gson = new Gson();
            // Gson needs the TypeToken to keep the generic element type, which erasure would
            // otherwise lose.
            Type T = new TypeToken<List<HashMap<String, Object>>>(){}.getType();
            // Template nodes of a retrospective board: four frames with one note in each
            String nodes = "[{\"_id\":\"94cf9d10-e636-4a1d-ae96-b583c2b7b42f\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"-442.8189875 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What Went Well\",\"notAllowedItems\":[],\"key\":-1,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#64DD17\",\"bold\":false,\"fill\":\"#CCFF90\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"0cd7f5ef-cefe-4212-8492-a8e30aad5e85\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"51.14683749999983 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What Didn\u2019t Go Well\",\"notAllowedItems\":[],\"key\":-2,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#FF1744\",\"bold\":false,\"fill\":\"#FF80AB\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"ee299351-1843-468f-a5bf-c6609d2f1bb9\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"551.1901937499999 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What To Improve Next?\",\"notAllowedItems\":[],\"key\":-3,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#699bf7\",\"bold\":false,\"fill\":\"#82B1FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"359dce6f-9981-4f39-8622-7be280f79358\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"1046.3715250000002 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"A Thank You To...\",\"notAllowedItems\":[],\"key\":-4,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#D500F9\",\"bold\":false,\"fill\":\"#B388FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"fe6ecc03-829c-4b47-87b2-2848124745b2\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"reactions\":[],\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"key\":-5,\"loc\":\"-426.6426937500003 -230.94618750000012\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"group\":-1},{\"_id\":\"59aff733-038a-4896-8607-6e4dcfe3730f\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"74.03417499999983 -234.5927062500001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-2,\"key\":-6,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"5d8b0a27-ce99-4e30-8c33-450748f04c00\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"564.9869937500005 -238.2392250000001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-3,\"key\":-7,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"96ba5316-dd66-4c6b-a342-249b8423bbad\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"1059.698037500001 -241.99745000000013\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-4,\"key\":-8,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"}]";
            List<HashMap<String, Object>> requestMap = gson.fromJson(nodes, T);
            if(PropertyValidator.isValid(requestMap))
            {
                // Each template node is moved onto the new board: its boardId is overwritten and
                // the template's tenant entry is dropped.
                for (int i=0;i<requestMap.size();i++)
                {
                    Map node = requestMap.get(i);
                    node.put("boardId",savedBoard.getId());
                    node.remove("tenant");
                }
                HashMap<String,Object> params=new HashMap<>();
                params.put("boardId",savedBoard.getId());
                params.put("items",requestMap);
                saveNode(params);
            }
            if(PropertyValidator.isValid(links))
            {
                for (int i=0;i<links.size();i++)
                {
                    Map node = links.get(i);
                    node.put("boardId",savedBoard.getId());
                }
                HashMap<String,Object> params=new HashMap<>();
                params.put("boardId",savedBoard.getId());
                params.put("items",links);
                saveLink(params);
            }

            responseJson.put("board",savedBoard);
            // This is the template JSON text as written above, not the list whose boardId values
            // were replaced.
            responseJson.put("nodes",nodes);

        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }
    @Override
    public List<CanvasBoard> findCollabBoardsById(String id, Map payload) {
        List<CanvasBoard> boards = new ArrayList<>();

        try {
            long totalCount = 0;
            String subContext = (String) payload.get("subContext");
            Map<String, String> context = (Map<String, String>) payload.get("context");
            // Plain casts: a page or pageSize that is not an Integer throws and ends in the empty
            // result.
            Integer page = (Integer) payload.get("page");
            Integer pageSize = (Integer) payload.get("pageSize");
            String defaultTypeOrigin = (String) payload.get("defaultTypeOrigin");
            String collabType = (String) payload.get("collabType");
            // Defaults: a missing or negative page becomes 0, and a missing or non-positive
            // pageSize becomes 10.
            if (page == null || page < 0) {
                page = 0;
            }
            if (pageSize == null || pageSize < 1) {
                pageSize = 10;
            }

            Map<String, List<String>> filterMap = new HashMap<>();
            String searchQuery = null;

            // For "sessionBoard" the given id is a board id and is swapped for the id of its
            // active session. If no session is found, the null result throws and the empty list is
            // returned.
            if(PropertyValidator.isValid(payload.get("idContext")) && "sessionBoard".equals(payload.get("idContext").toString())){
                Session session =  sessionRepository.findByActiveSessionBoard(id);
                id = session.getId();
                // The context value is replaced only when the caller already sent a "session" key.
                if (context != null && context.containsKey("session")){
                    context.put("session", id);
                }
            }

            List<Map<String, Object>> filters = (List<Map<String, Object>>) payload.get("filter");
            if (PropertyValidator.isValid(filters)) {
                for (Map<String, Object> filter : filters) {
                    for (Map.Entry<String, Object> entry : filter.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        // A string under "search" becomes the search text, and the last one wins.
                        // List values become field filters, with a later list replacing an earlier
                        // one for the same key. Values of other types are ignored.
                        if ("search".equals(key) && value instanceof String) {
                            searchQuery = (String) value;
                        } else if (value instanceof List) {
                            filterMap.put(key, (List<String>) value);
                        }
                    }
                }
            }

            // Calculate pagination parameters
            int skip = page * pageSize;

            // Only the first context entry is used, so context must be non-null with exactly one
            // entry. An empty map throws and yields the empty list.
            Map.Entry<String, String> entry = context.entrySet().iterator().next();
            String contextKey = entry.getKey();
            String contextValue = String.valueOf(entry.getValue());

            // Check and migrate legacy session/solution boards if needed
            String flag = (String) payload.get("flag");
            // Migration runs before the query so the boards it creates are counted and returned in
            // this same call.
            if ("session".equals(flag)) {
                if (legacyMigrationService.hasLegacySessionBoards(contextValue)) {
                    LOGGER.info("Found legacy session boards for sessionId: {}. Starting migration...", contextValue);
                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySessionBoards(contextValue);
                    LOGGER.info("Successfully migrated {} legacy session boards", migratedBoardIds.size());
                }
            } else if ("solution".equals(flag)) {
                if (legacyMigrationService.hasLegacySolutionBoards(contextValue)) {
                    LOGGER.info("Found legacy solution boards for solutionBoardId: {}. Starting migration...", contextValue);
                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySolutionBoards(contextValue);
                    LOGGER.info("Successfully migrated {} legacy solution boards", migratedBoardIds.size());
                }
            }

            List<Criteria> criteriaList = new ArrayList<>();
            // Mongo's $ne also matches documents where the field is absent, so boards without
            // rowStatus or archived are kept.
            criteriaList.add(Criteria.where("rowStatus").ne(-1));
            criteriaList.add(Criteria.where("archived").ne(true));
            // Handle context-based filtering
            if ("session".equals(flag)) {
                if (PropertyValidator.isValid(defaultTypeOrigin)) {
                    addDefaultSessionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin, contextValue);
                } else {
                    // new ObjectId throws when collabType is not a valid hex id, which ends in the
                    // empty result.
                    criteriaList.add(new Criteria().andOperator(
                            Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
                            Criteria.where("sessions").in(id)
                    ));
                }
            } else if ("solution".equals(flag)) {
                if (PropertyValidator.isValid(defaultTypeOrigin)) {
                    addDefaultSolutionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin);
                } else {
                    criteriaList.add(new Criteria().andOperator(
                            Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
                            Criteria.where("solutionBoards").in(id)
                    ));
                }
            } else if ("workspace".equals(flag)) {
                // Fetch workSpace by its key
                WorkSpace workSpace = workSpaceRepository.findByKey(id);
                // An unknown workspace key returns early, so payload gets no paginationInfo.
                if (!PropertyValidator.isValid(workSpace)) {
                    LOGGER.error("Workspace is null for workspace key: {}", id);
                    return new ArrayList<>();
                }
                if (PropertyValidator.isValid(defaultTypeOrigin)) {
                    addDefaultCollectionsCriteria(id, collabType, contextKey, criteriaList, workSpace, contextValue, defaultTypeOrigin);
                } else {
                    criteriaList.add(new Criteria().andOperator(
                            Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
                            Criteria.where("workSpaces").in(workSpace)
                    ));
                }
            }

            if (PropertyValidator.isValid(searchQuery) && !searchQuery.trim().isEmpty()) {
                // Search text is matched literally, not as a regular expression
                String searchPattern = Pattern.quote(searchQuery.trim());
                // Matching is case-insensitive on trimmed text in either title or description.
                Criteria searchCriteria = new Criteria().orOperator(
                        Criteria.where("title").regex(searchPattern, "i"),
                        Criteria.where("description").regex(searchPattern, "i")
                );
                criteriaList.add(searchCriteria);
            }
            addFilterCriteriaToList(filterMap, criteriaList);
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            // The tenant criterion is always added, so results never cross tenants. It comes from
            // the logged-in user, whereas board creation uses the current company's tenant.
            criteriaList.add(Criteria.where("tenant").is(tenant));

            // The list always holds at least the status, archive and tenant criteria, so the AND
            // is never empty.
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);

            // Default sorting
            Map<String, Object> sortParams = (Map<String, Object>) payload.get("sort");
            // Defaults to newest first. A supplied field name is used as given.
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

            // The count uses the same criteria without paging, so it reflects all matches rather
            // than one page.
            totalCount = mongoTemplate.count(query, CanvasBoard.class);
            boards = findContextBasedCollabBoards(page, pageSize, query, sortField, ascending);
            if (boards != null && !boards.isEmpty()) {
                // This filter runs after counting, so a page can hold fewer boards than totalItems
                // suggests.
                filterArchivedCollectionsFromBoards(boards);
            }

            if (boards != null){
                List<Team> teamsMeta = fetchTeamsForBoards(boards);
                Map<String, Object> paginationInfo = new HashMap<>();
                paginationInfo.put("totalItems", totalCount);
                paginationInfo.put("currentPage", page);
                paginationInfo.put("pageSize", pageSize);
                // Rounds up: 25 items with pageSize 10 give 3 pages, and 0 items give 0.
                paginationInfo.put("totalPages", (int) Math.ceil((double) totalCount / pageSize));
                paginationInfo.put("teamsMeta", teamsMeta);

                payload.put("paginationInfo", paginationInfo);
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching boards related to particular context for id: {}, error: {}", id, e.getMessage(), e);
        }
        return boards;
    }
}
