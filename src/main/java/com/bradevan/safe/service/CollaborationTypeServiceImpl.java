/*
 * Manages collaboration types stored in MongoDB and how they are linked to three kinds of context:
 * sessions, solution boards and workspaces. Each public operation reads a "context" code from the
 * payload and picks a branch by it. It then loads the target entity through its repository and
 * either edits or queries the matching list on the type (sessions, solutionBoards or workSpaces).
 * Queries are always limited to the current user's tenant, read from UserContextUtil.
 * createAllTypes seeds default types, marked by a defaultOrigin, once per tenant through an
 * upsert. getAllTypes(id, payload) later returns those defaults together with the types linked
 * directly to the entity.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumCollaborationType;
import com.bradevan.safe.enums.EnumCollaborationTypeContext;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.AttachmentUtils;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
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
	 * Supplies the solution boards and sessions that belong to a workspace's release train.
	 */
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainService;

	/**
	 * Used for the compound criteria queries and for the upsert, which this class does not route
	 * through the repositories.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentUtils.class);

	/**
	 * Appends the loaded context entity to each listed type unless an entry with the same id is
	 * already there, so repeating a call leaves a single link. All types are saved in one call
	 * even when the entity is not found; in that case they are written back unchanged. Example:
	 * linking session s1 to type A (sessions [s1]) and type B (sessions null) leaves A as it was
	 * and gives B the new list [s1].
	 */
	@Override
	public List<CollaborationType> linkType(String id, Map payload) throws Exception {
		String context = (String) payload.get("context");
		List<String> typesIds = (List<String>) payload.get("types");
		List<CollaborationType> types = collaborationTypeRepository.findByIdIn(typesIds);
		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				Session session = sessionRepository.findById(id);
				if (session != null) {
					for (CollaborationType type : types) {
						List<Session> existingSessions = type.getSessions();
						if (existingSessions == null ||
								existingSessions.stream().noneMatch(s -> s.getId().equals(session.getId()))) {
							// A type that has never been linked holds a null list, so a new one is
							// created before the entity is added.
							if (existingSessions == null) {
								existingSessions = new ArrayList<>();
							}
							existingSessions.add(session);
							type.setSessions(existingSessions);
						}
					}
				}
				break;

			case SOLUTION:
				SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(id);
				if (solutionBoard != null) {
					for (CollaborationType type : types) {
						List<SolutionBoard> existingBoards = type.getSolutionBoards();
						if (existingBoards == null ||
								existingBoards.stream().noneMatch(sb -> sb.getId().equals(solutionBoard.getId()))) {
							if (existingBoards == null) {
								existingBoards = new ArrayList<>();
							}
							existingBoards.add(solutionBoard);
							type.setSolutionBoards(existingBoards);
						}
					}
				}
				break;

			case WORKSPACE:
				// Workspaces are looked up by key, but the duplicate check and the stored link
				// both use the workspace's id.
				WorkSpace workSpace = workSpaceRepository.findByKey(id);
				if (workSpace != null) {
					for (CollaborationType type : types) {
						List<WorkSpace> existingWorkspaces = type.getWorkSpaces();
						if (existingWorkspaces == null ||
								existingWorkspaces.stream().noneMatch(ws -> ws.getId().equals(workSpace.getId()))) {
							if (existingWorkspaces == null) {
								existingWorkspaces = new ArrayList<>();
							}
							existingWorkspaces.add(workSpace);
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
	 * Removes every entry whose id matches the loaded entity from each listed type's list. Types
	 * with a null list, or without that entity, stay as they were. All types are saved in every
	 * case.
	 */
	@Override
	public List<CollaborationType> unlinkType(String id, Map payload) throws Exception {
		String context = (String) payload.get("context");
		List<String> typesIds = (List<String>) payload.get("types");
		List<CollaborationType> types = collaborationTypeRepository.findByIdIn(typesIds);
		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				Session session = sessionRepository.findById(id);
				if (session != null) {
					for (CollaborationType type : types) {
						List<Session> existingSessions = type.getSessions();
						if (existingSessions != null) {
							existingSessions.removeIf(s -> s.getId().equals(session.getId()));
							type.setSessions(existingSessions);
						}
					}
				}
				break;

			case SOLUTION:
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

			case WORKSPACE:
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
	 * Joins a tenant filter and one membership filter on the context's list field with AND. Only
	 * types whose list already holds the entity are returned, and a default type is returned only
	 * if it has been linked too.
	 */
	@Override
	public List<CollaborationType> getTypesRelatedToContext(String id, Map payload) throws Exception {
		String context = (String) payload.get("context");
		String origin = (String) payload.get("origin");
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		List<Criteria> criteriaList = new ArrayList<>();
		criteriaList.add(Criteria.where("tenant").is(tenant));

		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				// With origin sessionBoard the id names a session board, so the session whose
				// active board it is supplies the id. If no valid session is found, only the
				// tenant filter remains and every type of the tenant matches.
				if ("sessionBoard".equals(origin)) {
					Session session = sessionRepository.findByActiveSessionBoard(id);
					if (PropertyValidator.isValid(session)) {
						criteriaList.add(Criteria.where("sessions").in(session.getId()));
					}
				} else {
					criteriaList.add(Criteria.where("sessions").in(id));
				}
				break;
			case SOLUTION:
				criteriaList.add(Criteria.where("solutionBoards").in(id));
				break;
			case WORKSPACE:
				// The workSpaces list is matched against the workspace's id, not the key that was
				// passed in.
				WorkSpace matchedWorkspace = workSpaceRepository.findByKey(id);
				criteriaList.add(Criteria.where("workSpaces").in(matchedWorkspace.getId()));
				break;
			default:
				throw new IllegalArgumentException("Invalid context: " + context);
		}
		Criteria finalCriteria = new Criteria().andOperator(
				criteriaList.toArray(new Criteria[0])
		);
		Query query = new Query(finalCriteria);
		return mongoTemplate.find(query, CollaborationType.class);
	}

	/**
	 * Hands off to a handler for each context; each handler returns the tenant's defaults for that
	 * context plus the types linked to the entity. The default branch returns an empty list,
	 * whereas the other methods throw at this point.
	 */
	@Override
	public List<CollaborationType> getAllTypes(String id, Map payload) throws Exception {
		String context = (String) payload.get("context");
		String origin = (String) payload.get("origin");
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);

		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				return handleSessionContext(id, origin, tenantCriteria);
			case SOLUTION:
				return handleSolutionContext(id, tenantCriteria);
			case WORKSPACE:
				return handleWorkspaceContext(id, tenantCriteria);
			default:
				return new ArrayList<>();
		}
	}

	/**
	 * Seeds the default types for the context. Each seed is an upsert, so a repeated call adds
	 * nothing. A context that is none of the three cases does nothing.
	 */
	@Override
	public void createAllTypes(String id, Map payload) throws Exception {
		String context = (String) payload.get("context");
		String origin = (String) payload.get("origin");
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				createSessionContextTypes(id, origin, tenantCriteria);
				break;
			case SOLUTION:
				createSolutionContextTypes(id, tenantCriteria);
				break;
			case WORKSPACE:
				createWorkspaceContextTypes(id, tenantCriteria);
				break;
		}
	}

	/**
	 * A session context gets two defaults, with defaultOrigin session and sessionInspect;
	 * handleSessionContext matches both origins.
	 */
	private void createSessionContextTypes(String id, String origin, Criteria tenantCriteria) throws Exception {
		createTypeIfNotExists(EnumCollaborationType.GENERAL.getTitle(), "session");
		createTypeIfNotExists(EnumCollaborationType.INSPECT_AND_ADAPT.getTitle(), "sessionInspect");
	}

	/**
	 * Finds a session board for the id, then queries the tenant's types that meet any of three
	 * conditions: the type is a session default; it is linked to this session and has no
	 * defaultOrigin; or it is a sessionTeam type whose teams entry for this id lists one of the
	 * board's teams. If no board is found, the result is an empty list.
	 */
	private List<CollaborationType> handleSessionContext(String id, String origin, Criteria tenantCriteria) throws Exception {
		List<CollaborationType> allTypes = new ArrayList<>();

		// A sessionBoard origin replaces the board id with its session's id. The lookups and the
		// sessions and teams criteria below then use the session id.
		if (PropertyValidator.isValid(origin) && "sessionBoard".equals(origin)) {
			Session session = sessionRepository.findByActiveSessionBoard(id);
			id = session.getId();
		}

		SessionBoard sessionBoard = null;
		Session session = sessionRepository.findById(id);
		// An id that matches no session is tried as a session board id; otherwise the session's
		// active board is used.
		if (!PropertyValidator.isValid(session)) {
			sessionBoard = sessionBoardRepository.findById(id);
		} else {
			sessionBoard = sessionBoardRepository.findById(session.getActiveSessionBoard());
		}

		List<Team> teams = null;
		if (PropertyValidator.isValid(sessionBoard)) {
			teams = sessionBoard.getTeams() != null ? sessionBoard.getTeams() : new ArrayList<>();

			// Types that have a defaultOrigin are left out here, so defaults match only through
			// the two criteria below.
			Criteria noDefaultOriginCriteria = Criteria.where("sessions").in(id).and("defaultOrigin").exists(false);
			Criteria sessionCriteria = Criteria.where("defaultOrigin").in("session", "sessionInspect");
			// The field name is built from the id, for example teams.s1 for session s1, and
			// compared with the board's team ids. When the board has no teams the in-list is empty
			// and this branch matches nothing.
			Criteria teamCriteria = Criteria.where("defaultOrigin").is("sessionTeam").and("teams." + id).in(teams.stream().map(BaseEntity::getId).collect(Collectors.toList()));

			Criteria finalCriteria = new Criteria().andOperator(
					tenantCriteria,
					new Criteria().orOperator(sessionCriteria, noDefaultOriginCriteria, teamCriteria)
			);

			List<CollaborationType> types = mongoTemplate.find(
					new Query(finalCriteria),
					CollaborationType.class
			);
			allTypes.addAll(types);
		}
		return allTypes;
	}

	/**
	 * Saves a new type with this title and origin unless the list already holds a type whose title
	 * matches ignoring case and which has any defaultOrigin.
	 */
	private void addIfMissing(String title, String origin, List<CollaborationType> types) throws Exception {
		if (types.stream().noneMatch(t -> title.equalsIgnoreCase(t.getTitle()) && t.getDefaultOrigin() != null)) {
			CollaborationType collabType = new CollaborationType();
			collabType.setTitle(title);
			collabType.setDefaultOrigin(origin);
			collaborationTypeRepository.save(collabType);
		}
	}

	/**
	 * Returns the tenant's types whose defaultOrigin is solution, plus those without a
	 * defaultOrigin whose solutionBoards list holds this id.
	 */
	private List<CollaborationType> handleSolutionContext(String id, Criteria tenantCriteria) throws Exception {
		List<CollaborationType> allTypes = new ArrayList<>();

		SolutionBoard solutionBoard = solutionBoardRepository.findById(id);
		List<String> sessionBoards = solutionBoard.getPiSessions();
		sessionRepository.findSessionsByIdIn(sessionBoards);

		// The id is compared, exactly as given, with the stored solutionBoards entries.
		Criteria noDefaultOriginCriteria = Criteria.where("solutionBoards").in(id).and("defaultOrigin").exists(false);
		Criteria solutionCriteria = Criteria.where("defaultOrigin").is("solution");

		Criteria finalCriteria = new Criteria().andOperator(
				tenantCriteria,
				new Criteria().orOperator(solutionCriteria, noDefaultOriginCriteria)
		);

		List<CollaborationType> types = mongoTemplate.find(
				new Query(finalCriteria),
				CollaborationType.class
		);
		allTypes.addAll(types);

		return allTypes;
	}

	private void createSolutionContextTypes(String id, Criteria tenantCriteria) throws Exception {
		createTypeIfNotExists(EnumCollaborationType.GENERAL.getTitle(), "solution");
	}

	/**
	 * Loads the workspace by key and queries the tenant's types that either have defaultOrigin
	 * workspace or, with no defaultOrigin, are linked to the workspace's id.
	 */
	private List<CollaborationType> handleWorkspaceContext(String id, Criteria tenantCriteria) throws Exception {
		List<CollaborationType> allTypes = new ArrayList<>();

		WorkSpace workspace = workSpaceRepository.findByKey(id);
		Map<String, Object> result = null;
		result = releaseTrainService.getReleaseSolutionBoardsAndPiBoards(workspace.getId());
		List<SolutionBoard> solutionBoards = (List<SolutionBoard>) result.get("solutionBoards");
		List<Session> sessions = (List<Session>) result.get("sessions");

		// Null lists from the release train lookup are replaced by empty ones.
		if (solutionBoards == null) {
			solutionBoards = Collections.emptyList();
		}

		if (sessions == null) {
			sessions = Collections.emptyList();
		}

		// Links store the workspace id, which is why the caller's key is resolved first.
		Criteria noDefaultOriginCriteria = Criteria.where("workSpaces").in(workspace.getId()).and("defaultOrigin").exists(false);
		Criteria workspaceCriteria = Criteria.where("defaultOrigin").is("workspace");
		Criteria finalCriteria = new Criteria().andOperator(
				tenantCriteria,
				new Criteria().orOperator(workspaceCriteria, noDefaultOriginCriteria)
		);

		List<CollaborationType> types = mongoTemplate.find(
				new Query(finalCriteria),
				CollaborationType.class
		);
		allTypes.addAll(types);

		return allTypes;
	}

	private void createWorkspaceContextTypes(String id, Criteria tenantCriteria) throws Exception {
		createTypeIfNotExists(EnumCollaborationType.GENERAL.getTitle(), "workspace");
	}

	/**
	 * Creates a type with no defaultOrigin, so the context handlers find it only through its link.
	 * The link is a one-element list. If the entity is not found, the type is saved with no link
	 * at all.
	 */
	@Override
	public CollaborationType createType(final Map payload) throws Exception {
		String context = (String) payload.get("context");
		String origin = (String) payload.get("origin");
		String title = (String) payload.get("title");
		String id = (String) payload.get("id");

		CollaborationType type = new CollaborationType();
		type.setTitle(title);

		switch (EnumCollaborationTypeContext.getEnumByCode(context)) {
			case SESSION:
				Session session = null;
				// As in the other methods, a sessionBoard origin means the id names the session's
				// active board.
				if ("sessionBoard".equals(origin)) {
					session = sessionRepository.findByActiveSessionBoard(id);
				} else {
					session = sessionRepository.findById(id);
				}
				if (PropertyValidator.isValid(session)) {
					type.setSessions(Collections.singletonList(session));
				}
				break;

			case SOLUTION:
				SolutionBoard solutionBoard = solutionBoardRepository.findById(id);
				if (PropertyValidator.isValid(solutionBoard)) {
					type.setSolutionBoards(Collections.singletonList(solutionBoard));
				}
				break;

			case WORKSPACE:
				WorkSpace workSpace = workSpaceRepository.findByKey(id);
				if (PropertyValidator.isValid(workSpace)) {
					type.setWorkSpaces(Collections.singletonList(workSpace));
				}
				break;

			default:
				throw new IllegalArgumentException("Invalid context: " + context);
		}
		return collaborationTypeRepository.save(type);
	}

	/**
	 * Soft-deletes by setting rowStatus to 1, which getAllTypes() filters out. Returns the saved
	 * type, or null when the id is not valid or no type has it.
	 */
	@Override
	public CollaborationType deleteTypeById(String id) throws Exception {
		if (PropertyValidator.isValid(id)) {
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
	 * Lists every type of the current tenant that is not soft-deleted, read directly from the
	 * collaborationType collection.
	 */
	@Override
	public List<CollaborationType> getAllTypes() throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").ne(1));
		return mongoTemplate.find(query, CollaborationType.class, "collaborationType");
	}

	/**
	 * Upserts a default type keyed by tenant, a case-insensitive title match and defaultOrigin.
	 * When a document already matches, nothing is changed. Otherwise a new one is inserted with
	 * the audit fields, rowStatus 0 and the _class entry that Spring Data uses to map it back to
	 * CollaborationType.
	 */
	private void createTypeIfNotExists(String title, String origin) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		String currentUserEmail = UserContextUtil.getUserContext().getLoggedInUser().getEmail();
		String titleRegex = DBUtils.toCaseInsensitiveRegex(title);
		Query query = new Query(
				Criteria.where("tenant").is(tenant)
						.and("title").regex(titleRegex, "i")
						.and("defaultOrigin").is(origin)
		);

		// Fields are only written when the upsert inserts a new document
		Update update = new Update()
				.setOnInsert("tenant", tenant)
				.setOnInsert("title", title)
				.setOnInsert("defaultOrigin", origin)
				.setOnInsert("createdBy", currentUserEmail)
				.setOnInsert("createdOn", new Date())
				.setOnInsert("archive", false)
				.setOnInsert("rowStatus", 0)
				.setOnInsert("_class", CollaborationType.class.getName());

		// On insert the upsert copies only the query's equality fields; the title criterion is a
		// regex and is not copied, so the title is set explicitly in the update.
		mongoTemplate.upsert(query, update, CollaborationType.class);
	}

}
