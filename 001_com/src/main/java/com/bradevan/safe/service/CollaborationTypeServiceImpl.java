/*
 * Manages collaboration types, which are records linked to sessions, solution boards and
 * workspaces through lists held on each type. linkType and unlinkType load the requested types by
 * id and resolve the one target named by the payload's context. They then add or remove that
 * target in the matching list and save every loaded type back in one call. createType builds a new
 * type already linked to one target, and deleteTypeById marks a type with rowStatus 1 instead of
 * removing it, which getAllTypes then hides. Both read queries go through MongoTemplate with the
 * current user's company tenant as a required filter.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class CollaborationTypeServiceImpl implements CollaborationTypeService {

   @Autowired
   private WorkSpaceRepository workSpaceRepository;
   @Autowired
   private SolutionBoardRepository solutionBoardRepository;
   @Autowired
   private SessionBoardRepository sessionBoardRepository;
   @Autowired
   private SessionRepository sessionRepository;
   @Autowired
   private CollaborationTypeRepository collaborationTypeRepository;

   /**
    * Used where a query joins tenant scoping with other criteria, in getTypesRelatedToContext and
    * getAllTypes; the repositories handle lookups by id or key and all saves.
    */
   @Autowired
   private MongoTemplate mongoTemplate;

    /**
     * Expects payload "context" to be "session", "solution" or "workspace", and "types" to be a
     * list of type ids. A missing context makes the String switch throw NullPointerException, and
     * any other value throws IllegalArgumentException; in both cases nothing is saved. Ids that
     * match no type are simply absent from findByIdIn's result, so the returned list holds only
     * the types found.
     */
    @Override
    public List<CollaborationType> linkType(String id, Map payload) throws Exception {
        String context = (String) payload.get("context");
        List<String> typesIds = (List<String>) payload.get("types");
        List<CollaborationType> types = collaborationTypeRepository.findByIdIn(typesIds);

        switch (context) {
            case "session":
                Session session = sessionRepository.findById(id);
                // When the target is not found the loop is skipped, yet the loaded types are still
                // saved unchanged and returned.
                if (session != null) {
                    for (CollaborationType type : types) {
                        List<Session> existingSessions = type.getSessions();

                        // The membership test compares ids rather than object identity, so linking
                        // the same session twice leaves a type unchanged. Example: linking session
                        // S to types A (sessions [S]) and B (sessions null) leaves A as it was and
                        // gives B the new list [S].
                        if (existingSessions != null && existingSessions.stream().anyMatch(s -> s.getId().equals(session.getId()))) {
                            continue;
                        }

                        // A type never linked in this context has a null list, so one is created
                        // first; the setter is then needed because the new list is not yet on the
                        // entity.
                        if (existingSessions == null) {
                            existingSessions = new ArrayList<>();
                        }

                        existingSessions.add(session);
                        type.setSessions(existingSessions);
                    }
                }
                break;

            case "solution":
                SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(id);
                if (solutionBoard != null) {
                    for (CollaborationType type : types) {
                        List<SolutionBoard> existingBoards = type.getSolutionBoards();

                        if (existingBoards != null && existingBoards.stream().anyMatch(sb -> sb.getId().equals(solutionBoard.getId()))) {
                            continue;
                        }

                        if (existingBoards == null) {
                            existingBoards = new ArrayList<>();
                        }

                        existingBoards.add(solutionBoard);
                        type.setSolutionBoards(existingBoards);
                    }
                }
                break;

            case "workspace":
                // Here id is a workspace key, resolved with findByKey, but duplicates are detected
                // by the workspace's stored id.
                WorkSpace workSpace = workSpaceRepository.findByKey(id);
                if (workSpace != null) {
                    for (CollaborationType type : types) {
                        List<WorkSpace> existingWorkspaces = type.getWorkSpaces();

                        if (existingWorkspaces != null && existingWorkspaces.stream().anyMatch(ws -> ws.getId().equals(workSpace.getId()))) {
                            continue;
                        }

                        if (existingWorkspaces == null) {
                            existingWorkspaces = new ArrayList<>();
                        }

                        existingWorkspaces.add(workSpace);
                        type.setWorkSpaces(existingWorkspaces);
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Invalid context: " + context);
        }

        // Every loaded type is saved, including those skipped as already linked, and the method
        // returns whatever the repository save yields.
        return collaborationTypeRepository.save(types);
    }


    /**
     * Takes the same payload shape and context values as linkType but removes the target from each
     * type's list. Types whose list is null or lacks the target are left untouched, so unlinking
     * twice has no further effect.
     */
    @Override
    public List<CollaborationType> unlinkType(String id, Map payload) throws Exception {
        String context = (String) payload.get("context");
        List<String> typesIds = (List<String>) payload.get("types");
        List<CollaborationType> types = collaborationTypeRepository.findByIdIn(typesIds);

        switch (context) {
            case "session":
                Session session = sessionRepository.findById(id);
                if (session != null) {
                    for (CollaborationType type : types) {
                        List<Session> existingSessions = type.getSessions();
                        if (existingSessions != null) {
                            // removeIf drops every entry carrying the target's id, so repeated
                            // entries of the same session all go in one call.
                            existingSessions.removeIf(s -> s.getId().equals(session.getId()));
                            type.setSessions(existingSessions);
                        }
                    }
                }
                break;

            case "solution":
                SolutionBoard solutionBoard = solutionBoardRepository.findById(id);
                if (solutionBoard != null) {
                    for (CollaborationType type : types) {
                        List<SolutionBoard> existingBoards = type.getSolutionBoards();
                        if (existingBoards != null) {
                            existingBoards.removeIf(sb -> sb.getId().equals(solutionBoard.getId()));
                            type.setSolutionBoards(existingBoards);
                        }
                    }
                }
                break;

            case "workspace":
                WorkSpace workSpace = workSpaceRepository.findByKey(id);
                if (workSpace != null) {
                    for (CollaborationType type : types) {
                        List<WorkSpace> existingWorkspaces = type.getWorkSpaces();
                        if (existingWorkspaces != null) {
                            existingWorkspaces.removeIf(ws -> ws.getId().equals(workSpace.getId()));
                            type.setWorkSpaces(existingWorkspaces);
                        }
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Invalid context: " + context);
        }

        return collaborationTypeRepository.save(types);
    }


    /**
     * Returns the current tenant's types linked to one target by ANDing a tenant criterion with
     * one link criterion. For "session" with origin "sessionBoard", id is a session board id that
     * is first mapped to the session whose active board it is. Otherwise id is used directly as
     * the session or solution board id, and for "workspace" it is a key resolved to the
     * workspace's id.
     */
    @Override
    public List<CollaborationType> getTypesRelatedToContext(String id, Map payload) throws Exception {
        String context = (String) payload.get("context");
        String origin = (String) payload.get("origin");
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        List<Criteria> criteriaList = new ArrayList<>();

        criteriaList.add(Criteria.where("tenant").is(tenant));

        switch (context) {
            case "session":
                if ("sessionBoard".equals(origin)) {
                    Session session = sessionRepository.findByActiveSessionBoard(id);
                    // If no session has this board active, no link criterion is added, so the
                    // query matches every type in the tenant.
                    if (PropertyValidator.isValid(session)) {
                        // An in(...) condition on a list field matches types whose list contains
                        // the value.
                        criteriaList.add(Criteria.where("sessions").in(session.getId()));
                    }
                } else {
                    criteriaList.add(Criteria.where("sessions").in(id));
                }
                break;

            case "solution":
                criteriaList.add(Criteria.where("solutionBoards").in(id));
                break;

            case "workspace":
                WorkSpace matchedWorkspace = workSpaceRepository.findByKey(id);
                criteriaList.add(Criteria.where("workSpaces").in(matchedWorkspace.getId()));
                break;

            default:
                throw new IllegalArgumentException("Invalid context: " + context);
        }

        // With only the tenant criterion collected, andOperator still yields a valid
        // single-condition query.
        Criteria finalCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
        Query query = new Query(finalCriteria);

        List<CollaborationType> types = mongoTemplate.find(query, CollaborationType.class);

        return types;
    }


    /**
     * The target id comes from payload "id" rather than a separate argument, and the session
     * lookup treats origin "sessionBoard" the same way getTypesRelatedToContext does. If the
     * target is not found, the type is still saved carrying only its title.
     */
    @Override
    public CollaborationType createType(Map payload) throws Exception {
        String context = (String) payload.get("context");
        String origin = (String) payload.get("origin");
        String title = (String) payload.get("title");
        String id = (String) payload.get("id");

        CollaborationType type = new CollaborationType();
        type.setTitle(title);

        switch (context) {
            case "session":
                Session session;
                if ("sessionBoard".equals(origin)) {
                    session = sessionRepository.findByActiveSessionBoard(id);
                } else {
                    session = sessionRepository.findById(id);
                }
                if (PropertyValidator.isValid(session)) {
                    // Only the list for this context is set here, holding exactly the one resolved
                    // target.
                    type.setSessions(Collections.singletonList(session));
                }
                break;
            case "solution":
                SolutionBoard solutionBoard = solutionBoardRepository.findById(id);
                if (PropertyValidator.isValid(solutionBoard)) {
                    type.setSolutionBoards(Collections.singletonList(solutionBoard));
                }
                break;

            case "workspace":
                WorkSpace workSpace = workSpaceRepository.findByKey(id);
                if (PropertyValidator.isValid(workSpace)){
                    type.setWorkSpaces(Collections.singletonList(workSpace));
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid context: " + context);
        }
        return collaborationTypeRepository.save(type);
    }


    /**
     * Soft delete: the document stays in the collection with rowStatus 1, which getAllTypes
     * filters out. Returns null when PropertyValidator rejects the id or no type has it; otherwise
     * returns the saved type.
     */
    @Override
    public CollaborationType deleteTypeById(String id) throws Exception {

        if(PropertyValidator.isValid(id)) {

            Optional<CollaborationType> collaborationTypeOptional = collaborationTypeRepository.findById(id);

            if (collaborationTypeOptional.isPresent()) {

                CollaborationType collaborationType = collaborationTypeOptional.get();

                collaborationType.setRowStatus(1);
                return collaborationTypeRepository.save(collaborationType);
            }
        }
        return null;
    }


    /**
     * Returns the tenant's types that are not soft-deleted. A MongoDB not-equal condition also
     * matches documents that have no rowStatus field, so types that never had the field written
     * are included.
     */
    @Override
    public List<CollaborationType> getAllTypes() throws Exception {

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").ne(1));

        // The collection name is passed explicitly instead of being taken from the entity mapping.
        return mongoTemplate.find(query, CollaborationType.class, "collaborationType");
    }
}
