package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

    @Autowired
    private CollaborationTypeServiceImpl collaborationTypeService;

    @Autowired
    CanvasBoardRepository canvasBoardRepository;

    /**
     * Appends at most one criterion to criteriaList. An origin of "sessionTeam" is checked before
     * the collaborationType values "general" and "inspect". Any other combination leaves the list
     * unchanged.
     */
    private void addDefaultSessionBoardCriteria(String id, String collaborationType, String contextJSONName,
                                                List<Criteria> criteriaList,String collaborationTypeOrigin,String contextJSONValue) throws Exception {


        // In this branch collaborationType is the value stored under the key id in the teams and
        // piTeamArea maps, not a type name.
        if("sessionTeam".equals(collaborationTypeOrigin)){
            Query query = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("sessionTeam"),
                            Criteria.where("teams." + id).is(collaborationType)
                    ));
            List<CollaborationType> allCollabTypes = mongoTemplate.find(query, CollaborationType.class);

            List<String> collabTypeIds = allCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            // A board matches through its own piTeamArea entry for id, or by having a team default
            // type registered under the same key.
            criteriaList.add(
                    new Criteria().orOperator(
                            Criteria.where("piTeamArea."+id).is(collaborationType),
                            Criteria.where("collaborationType").in(collabTypeIds)
                    )
            );

            Criteria orCrit1 = new Criteria().andOperator(
                    criteriaList.toArray(new Criteria[0])
            );
            new Query(orCrit1);

        }
            else if("general".equals(collaborationType)){
            // The lookup gets only the field name under "context". contextJSONValue is used only
            // in the criteria built below.
            Map contextJSONMap = new HashMap<>();
            contextJSONMap.put("context", contextJSONName);
            List<CollaborationType> collabTypes  = collaborationTypeService.getTypesRelatedToContext(id, contextJSONMap);
            List<String> collabTypesList = collabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            Query generalSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("session"),
                            Criteria.where("title").is("general")
                    )
            );

            List<CollaborationType> genCollabTypes = mongoTemplate.find(generalSessionQuery, CollaborationType.class);

            List<String> genCollabTypesList = genCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            // Inspect and team default types are excluded from the general view
            Query otherSessionQuery = new Query(new Criteria().orOperator(
                    Criteria.where("defaultOrigin").is("sessionInspect"),
                    Criteria.where("defaultOrigin").is("sessionTeam")));

            Query otherGenSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").exists(true),
                            Criteria.where("sessions").in(id)
                    ));
            List<CollaborationType> displayingCollabTypes = mongoTemplate.find(otherSessionQuery, CollaborationType.class);
            List<CollaborationType> nonDisplayingCollabTypes = mongoTemplate.find(otherGenSessionQuery, CollaborationType.class);

            List<String> displayingCollabTypesList = displayingCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
            // After this, collabTypesList holds the context-related types plus every inspect and
            // team default type. It is used only in the nin() below, so boards of these types can
            // reach the result only through the other two alternatives.
            collabTypesList.addAll(displayingCollabTypesList);

            // Three alternatives are ORed: general-type boards attached to this session; boards of
            // any type not in collabTypesList and with no inspect or team link, which also need
            // either a general type with the matching context value and no sessions field, or a
            // non-general type attached to this session; and boards whose type is a default-origin
            // type listing this session. An empty genCollabTypesList makes every in() on it match
            // nothing, while an empty nin() list excludes nothing. The three piTeamArea tests let
            // a board count as unlinked whether the field is missing, an empty array or an empty
            // document.
            criteriaList.add(new Criteria().orOperator(
                    new Criteria().andOperator(
                            new Criteria().orOperator(
                                    Criteria.where("piInspectAndAdapt").exists(false),

                                    Criteria.where("piInspectAndAdapt").size(0) // Check if the list is empty
                            ),

                            new Criteria().orOperator(
                                    Criteria.where("piTeamArea").exists(false),
                                    Criteria.where("piTeamArea").size(0), // Using size(0) to check for an empty list
                                    Criteria.where("piTeamArea").is(Collections.emptyMap()) // Check if the map is empty
                            ),
                                    Criteria.where("collaborationType").in(genCollabTypesList),
                            Criteria.where("sessions").in(id)
                    ),
                    new Criteria().andOperator(
                            Criteria.where("collaborationType").nin(collabTypesList),
                                     Criteria.where("collaborationType").exists(true),
                                    new Criteria().orOperator(
                                    Criteria.where("piInspectAndAdapt").exists(false),

                                    Criteria.where("piInspectAndAdapt").size(0) // Check if the list is empty
                            ),

                            new Criteria().orOperator(
                                    Criteria.where("piTeamArea").exists(false),
                                    Criteria.where("piTeamArea").size(0), // Using size(0) to check for an empty list
                                    Criteria.where("piTeamArea").is(Collections.emptyMap()) // Check if the map is empty
                            ),new Criteria().orOperator(
                                    new Criteria().andOperator(
                                            Criteria.where("collaborationType").in(genCollabTypesList),
                                            Criteria.where("context." + contextJSONName).is(contextJSONValue),
                                            Criteria.where("sessions").exists(false)
                                    ),
                                    new Criteria().andOperator(
                                            Criteria.where("collaborationType").nin(genCollabTypesList),
                                            Criteria.where("sessions").in(id)
                                    ))
            ),
                    Criteria.where("collaborationType").in(nonDisplayingCollabTypes.stream()
                            .map(BaseEntity::getId)
                            .collect(Collectors.toList()))
            ));

        }else if("inspect".equals(collaborationType)){
            // The first alternative is not tied to id: any board of an inspect default type whose
            // context value matches is included. The second takes boards whose piInspectAndAdapt
            // list contains id.
            Query otherSessionQuery = new Query(Criteria.where("defaultOrigin").is("sessionInspect"));
            List<CollaborationType> otherGenCollabTypes = mongoTemplate.find(otherSessionQuery, CollaborationType.class);

            List<String> otherGenCollabTypesList = otherGenCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
            criteriaList.add(
                    new Criteria()
                            .orOperator(
                                    new Criteria().andOperator(
                                            Criteria.where("collaborationType").in(otherGenCollabTypesList),
                                            Criteria.where("context." + contextJSONName).is(contextJSONValue)
                                    ),
                                    Criteria.where("piInspectAndAdapt").in(id)
                            )
            );
        }

    }


    /**
     * An origin of "solutionPiBoard" is checked first. The general branch needs both
     * collaborationType "general" and origin "solution". Other combinations add nothing.
     */
    private void addDefaultSolutionBoardCriteria(String id, String collaborationType, String contextJSONName,
                                                 List<Criteria> criteriaList,String collaborationTypeOrigin) throws Exception {


        // Here collaborationType is matched against "sessions", so it carries a session id.
        if("solutionPiBoard".equals(collaborationTypeOrigin)){
            Query query = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("solutionPiBoard"),
                            Criteria.where("sessions").in(collaborationType)
                    ));
            List<CollaborationType> allCollabTypes = mongoTemplate.find(query, CollaborationType.class);

            List<String> collabTypeIds = allCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
            criteriaList.add(
                    new Criteria().orOperator(
                            Criteria.where("sessions").in(collaborationType),
                            Criteria.where("collaborationType").in(collabTypeIds)
                    )
            );

        }
        else if("general".equals(collaborationType) &&  "solution".equals(collaborationTypeOrigin)){

            Query generalSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("solution"),
                            Criteria.where("title").is("general")
                    ));
            List<CollaborationType> genCollabTypes = mongoTemplate.find(generalSessionQuery, CollaborationType.class);

            List<String> genCollabTypesList = genCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            Query otherGenSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").exists(true)
                            ,Criteria.where("defaultOrigin").is("solutionPiBoard"),
                            Criteria.where("solutionBoards").in(id)
                    ));

            List<CollaborationType> nonDisplayingCollabTypes = mongoTemplate.find(otherGenSessionQuery, CollaborationType.class);

            Map contextJSONMap = new HashMap<>();
            contextJSONMap.put("context", contextJSONName);
            List<CollaborationType> collabTypes  = collaborationTypeService.getTypesRelatedToContext(id, contextJSONMap);
            List<String> collabTypesList ;
            // Only types without a defaultOrigin are kept here, while the session and collections
            // variants keep every context-related type.
            collabTypesList = collabTypes.stream()
                    .filter(type -> type.getDefaultOrigin() == null)
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            List<String> nonDisplayingCollabTypesList = new ArrayList<>();
            nonDisplayingCollabTypesList.addAll(nonDisplayingCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList()));
            nonDisplayingCollabTypesList.addAll(collabTypesList);

            // Both alternatives require solutionBoards to contain id. There is no exists(true)
            // guard on collaborationType here, so boards without that field also pass the nin(),
            // since MongoDB's $nin matches documents that lack the field.
            criteriaList.add(
                    new Criteria().orOperator(
                            new Criteria().andOperator(
                                    Criteria.where("collaborationType").in(genCollabTypesList),
                                    Criteria.where("solutionBoards").in(id)),
                            new Criteria().andOperator(
                                    Criteria.where("collaborationType").nin(nonDisplayingCollabTypesList),
                                    Criteria.where("solutionBoards").in(id))
                    )
            );
        }
    }


    /**
     * collaborationType "general" is checked before the origin, so it wins whatever the origin is.
     * The other two branches call workspace.getId(), so workspace must be non-null there.
     */
    private void addDefaultCollectionsCriteria(String id, String collaborationType, String contextJSONName,
                                               List<Criteria> criteriaList, WorkSpace workspace,String contextJSONValue,String collaborationTypeOrigin) throws Exception {


        if("general".equals(collaborationType)){



            Query generalSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("workspace"),
                            Criteria.where("title").is("general")
                    ));
            List<CollaborationType> genCollabTypes = mongoTemplate.find(generalSessionQuery, CollaborationType.class);

            List<String> genCollabTypesList = genCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            Query otherGenSessionQuery = new Query(
                    new Criteria().orOperator(
                            Criteria.where("defaultOrigin").is("workspaceSolutionBoard"),
                            Criteria.where("defaultOrigin").is("workspacePiBoard")
                    )
            );



            List<CollaborationType> nonDisplayingCollabTypes = mongoTemplate.find(otherGenSessionQuery, CollaborationType.class);
            List<String> otherGenCollabTypesList = nonDisplayingCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            Map contextJSONMap = new HashMap<>();
            contextJSONMap.put("context", contextJSONName);
            List<CollaborationType> collabTypes  = collaborationTypeService.getTypesRelatedToContext(id, contextJSONMap);
            List<String> collabTypesList = collabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
            otherGenCollabTypesList.addAll(collabTypesList);

            // Three alternatives: general-type boards in this workspace; general-type boards in no
            // workspace that are attached to some session, solution board, inspect or team area
            // and match the context value; and boards of any other type that is not excluded and
            // that sit in this workspace. The exclusion list is the workspace PI and solution
            // defaults plus the context-related types.
            criteriaList.add(
                    new Criteria().orOperator(
                            new Criteria().andOperator(
                                    Criteria.where("collaborationType").in(genCollabTypesList),
                                    Criteria.where("workSpaces").in(workspace)),
                            new Criteria().andOperator(
                                    Criteria.where("collaborationType").in(genCollabTypesList),
                                    new Criteria().andOperator(
                                            Criteria.where("workSpaces").exists(false)
                                    ),
                                    new Criteria().orOperator(
                                            Criteria.where("sessions").exists(true),
                                            Criteria.where("solutionBoards").exists(true),
                                            Criteria.where("piInspectAndAdapt").exists(true),
                                            Criteria.where("piTeamArea").exists(true)
                                    ),
                                    Criteria.where("context." + contextJSONName).is(contextJSONValue)
                                    ),
                            new Criteria().andOperator(
                                    Criteria.where("collaborationType").nin(otherGenCollabTypesList),
                                    Criteria.where("collaborationType").exists(true),
                                    Criteria.where("workSpaces").in(workspace)
                            )
                    )
            );
        }
        else if("workspacePiBoard".equals(collaborationTypeOrigin)){
            // collaborationType carries the session id in this branch.
            String sessionId = collaborationType;
            Query generalSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("workspacePiBoard"),
                            Criteria.where("sessions").in(sessionId),
                            Criteria.where("workSpaces").in(workspace.getId()))
            );
            List<CollaborationType> genCollabTypes = mongoTemplate.find(generalSessionQuery, CollaborationType.class);

            List<String> genCollabTypesList = genCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            criteriaList.add(
                    new Criteria().orOperator(
                            Criteria.where("collaborationType").in(genCollabTypesList),
                            Criteria.where("sessions").in(sessionId))
            );
        }else if("workspaceSolutionBoard".equals(collaborationTypeOrigin)){
            // collaborationType carries the solution board id in this branch.
            String solutionId = collaborationType;
            Query generalSessionQuery = new Query(
                    new Criteria().andOperator(
                            Criteria.where("defaultOrigin").is("workspaceSolutionBoard"),
                            Criteria.where("solutionBoards").in(solutionId),
                            Criteria.where("workSpaces").in(workspace.getId())
                    ));
            List<CollaborationType> genCollabTypes = mongoTemplate.find(generalSessionQuery, CollaborationType.class);

            List<String> genCollabTypesList = genCollabTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            criteriaList.add(
                    new Criteria().orOperator(
                            Criteria.where("collaborationType").in(genCollabTypesList),
                            Criteria.where("solutionBoards").in(solutionId)
                    )
            );
        }

    }


    /**
     * page is zero-based: page 2 with pageSize 20 skips 40 and returns items 41 to 60. A pageSize
     * of 0 means no limit in MongoDB. The caller's Query is modified in place. Any failure,
     * including a negative skip or a null sort field, is logged and returns an empty list, so
     * callers cannot tell an error from an empty page.
     */
    public List<CanvasBoard> findContextBasedCollabBoards(int page, int pageSize, Query query,String field, boolean ascending) {
        List<CanvasBoard> collaborationBoards = null;
        try {
            int skip = page * pageSize;

            query.skip(skip);
            query.limit(pageSize);

            // Sort by the given field in the requested direction
            Sort.Direction direction = ascending ? Sort.Direction.ASC : Sort.Direction.DESC;
            query.with(new Sort(direction, field));

            // Execute the query
            collaborationBoards = mongoTemplate.find(query, CanvasBoard.class);
        } catch (Exception e) {
            LOGGER.error("Error fetching context-based collaboration boards: {}", e.getMessage(), e);
            collaborationBoards = Collections.emptyList();
        }
        return collaborationBoards;
    }


    /**
     * Returns an empty mutable list for null or empty input, or when no board has associated
     * teams. The tenant is read only when there are ids to look up, so an empty result needs no
     * user context. Duplicate ids collapse in the set. Teams outside the logged-in user's tenant
     * are dropped from the result.
     */
    private List<Team> fetchTeamsForBoards(List<CanvasBoard> boards) throws Exception {
        List<Team> teams = new ArrayList<>();

        if (boards == null || boards.isEmpty()) {
            return teams;
        }

        Set<String> teamIds = new HashSet<>();

        // Collect all team IDs from boards
        for (CanvasBoard board : boards) {
            if (PropertyValidator.isValid(board.getAssociatedTeams())) {
                teamIds.addAll(board.getAssociatedTeams());
            }
        }

        if (!teamIds.isEmpty()) {
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();

            Query teamQuery = new Query();
            teamQuery.addCriteria(Criteria.where("_id").in(teamIds)
                    .and("tenant").is(tenant));

            teams = mongoTemplate.find(teamQuery, Team.class);
        }

        return teams;
    }



    /**
     * Mutates each board in place, replacing workSpaces with only the collections that still exist
     * and have rowStatus 0. Ids absent from the store are removed as well. A board is saved only
     * when something was removed. Errors are logged and swallowed, so a failure partway can leave
     * earlier boards saved and later ones changed only in memory.
     */
    private void filterArchivedCollectionsFromBoards(List<CanvasBoard> boards) {
        try {
            Set<String> collectionIdsToCheck = new HashSet<>();

            // First pass: Collect all collection IDs
            for (CanvasBoard board : boards) {
                if (board.getWorkSpaces() != null && !board.getWorkSpaces().isEmpty()) {
                    for (WorkSpace collection : board.getWorkSpaces()) {
                        collectionIdsToCheck.add(collection.getId());
                    }
                }
            }

            if (collectionIdsToCheck.isEmpty()) {
                return;
            }

            // Query to get all collections in one go
            Query collectionQuery = new Query();
            collectionQuery.addCriteria(Criteria.where("_id").in(collectionIdsToCheck));

            List<WorkSpace> existingCollections = mongoTemplate.find(collectionQuery, WorkSpace.class);

            // Extract IDs of non-archived collections
            Set<String> validCollectionIds = existingCollections.stream()
                    .filter(c -> c.getRowStatus() == 0) // Only keep non-archived (status 0)
                    .map(BaseEntity::getId)
                    .collect(Collectors.toSet());

            // Second pass: Update boards that have archived collections
            for (CanvasBoard board : boards) {
                if (board.getWorkSpaces() != null && !board.getWorkSpaces().isEmpty()) {

                    int originalSize = board.getWorkSpaces().size();

                    // Filter out archived collections
                    List<WorkSpace> validCollections = board.getWorkSpaces().stream()
                            .filter(collection -> validCollectionIds.contains(collection.getId()))
                            .collect(Collectors.toList());

                    // Keep only active collections on the board
                    board.setWorkSpaces(validCollections);

                    if (validCollections.size() < originalSize) {
                        // Save to database
                        canvasBoardRepository.save(board);
                        LOGGER.debug("Updated board {} - removed {} archived collections",
                                board.getId(), originalSize - validCollections.size());
                    }
                }
            }

            LOGGER.debug("Filtered archived collections from {} boards", boards.size());

        } catch (Exception e) {
            LOGGER.error("Error filtering archived collections from boards: {}", e.getMessage(), e);
        }
    }


    /**
     * Adds one $in criterion for each recognised key whose list is non-empty. Unrecognised keys
     * are ignored, and filterMap must be non-null.
     */
    private void addFilterCriteriaToList(Map<String, List<String>> filterMap, List<Criteria> criteriaList) {

        if (filterMap.containsKey("workspace")) {
            List<String> workspaceIds = filterMap.get("workspace");
            if (workspaceIds != null && !workspaceIds.isEmpty()) {
                // Keep only valid IDs
                List<String> workspaceObjectIds = workspaceIds.stream()
                        .filter(PropertyValidator::isValid)
                        .collect(Collectors.toList());

                LOGGER.info("Filtering by workspace IDs: {}", workspaceObjectIds);

                Criteria workspaceCriteria = Criteria.where("workSpaces").in(workspaceObjectIds);
                criteriaList.add(workspaceCriteria);
            }
        }


        if (filterMap.containsKey("session")) {
            List<String> sessionIds = filterMap.get("session");
            if (sessionIds != null && !sessionIds.isEmpty()) {
                List<String> sessionObjectIds = sessionIds.stream()
                        .filter(PropertyValidator::isValid)
                        .collect(Collectors.toList());

                LOGGER.info("Filtering by session IDs: {}", sessionObjectIds);

                Criteria sessionCriteria = Criteria.where("sessions").in(sessionObjectIds);
                criteriaList.add(sessionCriteria);
            }
        }


        if (filterMap.containsKey("solution")) {
            List<String> solutionIds = filterMap.get("solution");
            if (solutionIds != null && !solutionIds.isEmpty()) {
                List<String> solutionObjectIds = solutionIds.stream()
                        .filter(PropertyValidator::isValid)
                        .collect(Collectors.toList());

                LOGGER.info("Filtering by solution IDs: {}", solutionObjectIds);

                Criteria solutionCriteria = Criteria.where("solutionBoards").in(solutionObjectIds);
                criteriaList.add(solutionCriteria);
            }
        }

        if (filterMap.containsKey("team")) {
            List<String> teamIds = filterMap.get("team");
            if (teamIds != null && !teamIds.isEmpty()) {
                // Team ids are used as given, without the isValid filter applied to the other
                // keys.
                Criteria teamCriteria = Criteria.where("associatedTeams").in(teamIds);
                criteriaList.add(teamCriteria);
            }
        }

    }
}
