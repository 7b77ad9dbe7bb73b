/*
 * Serves a roadmap editor over HTTP, storing roadmaps, their nested roadmap items, PI boards,
 * containers and release templates in MongoDB and syncing release items with Jira versions.
 * Handlers load or save entities through repositories, and use MongoTemplate for sorted, id-list
 * and DBRef queries. A roadmap's type chooses its storage: CUSTOM and CROSS_PROJECT_RELEASES
 * roadmaps own RoadmapItem trees, while KENDIS_PI_BOARDS roadmaps list session ids under the
 * "boards" filter. Parent items keep a childsCount that create and delete calls adjust by hand.
 * Linked Jira issues are stored locally, tagged with the Jira version id and the roadmap item id,
 * and that pair is the key for later reads and deletes.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ReleaseTemplate;
import com.bradevan.safe.persistence.entity.ReleaseTemplateItem;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.roadmap.Roadmap;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapItem;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.ReleaseTemplateItemRepository;
import com.bradevan.safe.persistence.repository.ReleaseTemplateRepository;
import com.bradevan.safe.persistence.repository.RoadmapItemRepository;
import com.bradevan.safe.persistence.repository.RoadmapRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler returns its result as a JSON body wrapped in a ResponseEntity, usually a map whose
 * keys the client reads by name.
 */
@RequestMapping("/roadmaps")
@Controller
public class RoadmapsController {

	/**
	 * Used where a repository method does not fit: the unfiltered sorted listing, the id-in
	 * session lookup and the DBRef matches on board items.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private RoadmapRepository roadmapRepository;

	@Autowired
	private RoadmapItemRepository roadmapItemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private StateSchemeRepository stateSchemeRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	/**
	 * The only route to Jira in this controller; it reads projects, versions and issues and pushes
	 * version edits back.
	 */
	@Autowired
	private ALMSyncServiceImpl almSyncServiceImpl;

	/**
	 * Holds local copies of Jira issues, each tagged with a version id and a roadmap item id so
	 * that one version linked from two items keeps two separate sets.
	 */
	@Autowired
	private JiraIssueRepository jiraIssueRepository;

	@Autowired
	private ReleaseTemplateRepository releaseTemplateRepository;

	@Autowired
	private ReleaseTemplateItemRepository releaseTemplateItemRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoadmapsController.class);

	@RequestMapping(value = "/meta", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getMeta() {

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		User user = UserContextUtil.getUserContext().getLoggedInUser();

		HashMap<String, Object> meta = new HashMap<String, Object>();
		// The query has no criteria, so every roadmap is returned, oldest update first; cid and
		// user go to the client alongside the list.
		Query query = new Query();
		query.with(new Sort(Sort.Direction.ASC, "updatedOn"));
		meta.put("roadmaps", mongoTemplate.find(query, Roadmap.class));
		meta.put("cid", cid);
		meta.put("user", user);

		return new ResponseEntity<Object>(meta, HttpStatus.OK);

	}

	@RequestMapping(value = "/save", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> save(@RequestBody Roadmap roadmap) {
		roadmap = roadmapRepository.save(roadmap);
		return new ResponseEntity<Object>(roadmap, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteRoadmap(@PathVariable("id") String id) {
		if (PropertyValidator.isValid(id)) {
			Roadmap roadmap = roadmapRepository.findOne(id);

			// Only these two types own RoadmapItem documents, so only they need a cascade; a
			// PI-board roadmap refers to sessions by id, and this handler leaves those sessions in
			// place.
			if (roadmap.getType() == Roadmap.Type.CROSS_PROJECT_RELEASES
					|| roadmap.getType() == Roadmap.Type.CUSTOM) {
				List<RoadmapItem> items = roadmapItemRepository.findByRoadmap(roadmap);
				roadmapItemRepository.delete(items);
			}

			roadmapRepository.delete(id);
			return new ResponseEntity<Object>(id, HttpStatus.OK);
		} else {
			// A blank or invalid id skips the lookup and returns 404 with an empty body.
			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);
		}
	}

	@RequestMapping(value = "/newRoadmapMeta", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getNewRoadmapMeta(@RequestBody Roadmap roadmap) {

		HashMap<String, Object> meta = new HashMap<String, Object>();

		// Only PI-board roadmaps need a choice of existing sessions when they are created; for
		// other types the map stays empty.
		if (roadmap.getType() == Roadmap.Type.KENDIS_PI_BOARDS) {
			meta.put("boards", sessionRepository.findAll());
		}

		return new ResponseEntity<Object>(meta, HttpStatus.OK);
	}

	@RequestMapping(value = "/getRoadmapItems/{id}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRoadmapItems(@PathVariable String id) {

		Roadmap roadmap = roadmapRepository.findOne(id);
		// Holds the roadmap's top-level rows: roadmap items ordered by level for item-based
		// roadmaps, or parent session boards for PI-board roadmaps.
		ArrayList<Object> parents = new ArrayList<>();

		HashMap<String, Object> reponseMap = new HashMap<String, Object>();

		if (roadmap.getType() == Roadmap.Type.CUSTOM
				|| roadmap.getType() == Roadmap.Type.CROSS_PROJECT_RELEASES) {
			List<RoadmapItem> items = roadmapItemRepository.findByRoadmapOrderByLevel(roadmap);
			parents.addAll(items);

			if (roadmap.getType() == Roadmap.Type.CROSS_PROJECT_RELEASES) {
				// Only level-1 items with a linked version get their stored Jira issues, looked up
				// by the same (version id, item id) pair that loadAndSaveJiraVersionContent wrote.
				items.forEach(item -> {
					if (item.getLevel() == 1 && PropertyValidator.isValid(item.getLinkedId())) {
						ArrayList<JiraIssue> issues = jiraIssueRepository.findByVersionIdAndRoadmapItemId(item.getLinkedId(), item.getId());
						item.setJiraIssues(issues);
					}
				});
			}
		} else if (roadmap.getType() == Roadmap.Type.KENDIS_PI_BOARDS) {

			@SuppressWarnings("unchecked")
			ArrayList<String> ids = null;
			// The "boards" filter holds session ids, appended by saveSessionBoard when a new
			// session is created.
			Object boards = roadmap.getFilters().get("boards");

			if (boards != null) {
				ids = (ArrayList<String>) boards;
			}

			// With no boards listed, the parents and phases lookups are skipped, yet workspaces
			// are still returned so the client can create a first board.
			if (ids != null && ids.size() > 0) {

				Query query = new Query();
				query.addCriteria(Criteria.where("id").in(ids));

				List<Session> sessions = mongoTemplate.find(query, Session.class);
				// Only boards without a parent board are top-level rows, newest first; their ids
				// then select the phase items whose piId points at them.
				List<SessionBoard> parentBoards = sessionBoardRepository
						.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
				parents.addAll(parentBoards);

				ArrayList<String> sids = new ArrayList<>();
				parentBoards.forEach(board -> sids.add(board.getId()));

				List<RoadmapItem> phases = roadmapItemRepository.findByRoadmapAndPiIdIn(roadmap, sids);
				reponseMap.put("phases", phases);
			}

			// Workspaces flagged as modules are excluded; a missing flag counts as not a module.
			List<WorkSpace> workspaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
			reponseMap.put("workspaces", workspaces);
		}

		reponseMap.put("parents", parents);
		reponseMap.put("roadmap", roadmap);

		return new ResponseEntity<Object>(reponseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/container/save/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveContainer(@RequestBody Container container,
			@PathVariable String sessionBoardId) {

		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

		// New-ness must be decided before the save, because the saved container comes back with an
		// id.
		Boolean isNewItem = false;
		if (container.getId() == null) {
			isNewItem = true;
		}

		Container _container = containerRepository.save(container);

		@SuppressWarnings("unused")
		Boolean useSessionWorkspace = false;
		// Only a first save appends the container to the board's list; later saves of the same
		// container leave the board untouched, so it is never listed twice.
		if (isNewItem) {

			ArrayList<Container> containers = (ArrayList<Container>) sessionBoard.getContainers();

			if (containers == null) {
				containers = new ArrayList<>();
			}

			containers.add(_container);
			sessionBoard.setContainers(containers);
			sessionBoardRepository.save(sessionBoard);
		}

		HashMap<String, Object> reponse = new HashMap<>();
		reponse.put("container", _container);
		reponse.put("sessionBoard", sessionBoard);

		return new ResponseEntity<Object>(reponse, HttpStatus.OK);

	}

	@RequestMapping(value = "/roadmapitem/save", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveRoadmapItem(@RequestBody RoadmapItem roadmapItem) {

		HashMap<String, Object> response = new HashMap<>();

		// An invalid item skips every step and returns 404 with an empty map.
		if (PropertyValidator.isValid(roadmapItem)) {

			RoadmapItem item;
			Boolean updateParent = false;
			RoadmapItem parent = null;

			// A missing id means a new item; the create path also handles parent counts,
			// release-template phases and linked children, while the update path only saves the
			// item.
			if (roadmapItem.getId() == null) {

				if (PropertyValidator.isValid(roadmapItem.getParent())) {
					// The parent's count is raised in memory here but saved only after the new
					// item is stored.
					parent = roadmapItemRepository.findOne(roadmapItem.getParent().getId());
					parent.setChildsCount(parent.getChildsCount() + 1);
					updateParent = true;
				}

				ReleaseTemplate releaseTemplate = null;
				if (PropertyValidator.isValid(roadmapItem.getType())) {
					if (roadmapItem.getType().equals(RoadmapItem.Type.RELEASE)) {
						String templateId = roadmapItem.getReleaseTemplateId();

						if (PropertyValidator.isValid(templateId)) {
							releaseTemplate = releaseTemplateRepository.findOne(roadmapItem.getReleaseTemplateId());
							// A release built from a template starts with one child per template
							// phase; a template with 3 phases gives childsCount 3.
							roadmapItem.setChildsCount(releaseTemplate.getPhases().size());
						}
					}
				}

				// Children are detached before the save so the item is stored without them; each
				// child is then saved as a separate document pointing back to the saved item.
				ArrayList<RoadmapItem> childs = roadmapItem.getChilds();
				roadmapItem.setChilds(null);
				item = roadmapItemRepository.save(roadmapItem);

				if (PropertyValidator.isValid(childs)) {
					childs.forEach(child -> {
						child.setParent(item);

						// A linked child is saved first so it has an id, because its Jira issues
						// are tagged with that id; the list save below stores every child, linked
						// or not.
						if (PropertyValidator.isValid(child.getLinkedId())) {
							roadmapItemRepository.save(child);
							String almId = (String) child.getLinkedItem().get("almId");
							AlmAccount almAccount = almAccountRepository.findOne(almId);
							ArrayList<JiraIssue> jiraIssues = loadAndSaveJiraVersionContent(almAccount, child.getLinkedId(), child.getId());
							child.setJiraIssues(jiraIssues);
						}
					});

					roadmapItemRepository.save(childs);
				}

				if (releaseTemplate != null) {
					// The template builds phase items within the release's start and end dates;
					// each becomes a level-2 child of the release in the same roadmap.
					ArrayList<RoadmapItem> phases = releaseTemplate.createPhaseWith(item.getStartDate(),
							item.getEndDate());

					for (int i = 0; i < phases.size(); i++) {
						RoadmapItem phase = phases.get(i);
						phase.setParent(item);
						phase.setRoadmap(item.getRoadmap());
						phase.setLevel(2);
					}

					roadmapItemRepository.save(phases);

					if (childs == null) {
						childs = new ArrayList<>();
					}

					childs.addAll(phases);
				}

				// The response lists both the supplied children and any template phases so the
				// client can draw them without reloading.
				response.put("childs", childs);

			} else {
				item = roadmapItemRepository.save(roadmapItem);
			}

			if (PropertyValidator.isValid(roadmapItem.getParent())) {
			}

			if (parent != null && updateParent) {
				roadmapItemRepository.save(parent);
			}

			// A release linked to a Jira version pushes its title and dates back to Jira on every
			// save, new or updated.
			if (item.getLinkedId() != null && item.getLinkedType().equals("JiraVersion")) {

				// Update the JiraVersion
				JiraVersion version = new JiraVersion();
				version.setJiraId(item.getLinkedId());
				version.setId(item.getLinkedId());
				version.setProjectId((String) item.getLinkedItem().get("projectId"));
				version.setProjectKey((String) item.getLinkedItem().get("projectKey"));

				// Jira takes plain yyyy-MM-dd dates, so only the day part of the item's dates is
				// sent.
				SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");

				if (item.getStartDate() != null) {
					version.setStartDate(formater.format(item.getStartDate()));
				}

				if (item.getEndDate() != null) {
					version.setReleaseDate(formater.format(item.getEndDate()));
				}

				version.setName(item.getTitle());
				String almId = (String) item.getLinkedItem().get("almId");
				AlmAccount almAccount = almAccountRepository.findOne(almId);
				almSyncServiceImpl.updateJiraVersion(version, almAccount);
			}

			response.put("item", item);

			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}

		return new ResponseEntity<Object>(response, HttpStatus.NOT_FOUND);
	}

	@RequestMapping(value = "/roadmapitem/bulkSave", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveRoadmapItems(@RequestBody List<RoadmapItem> roadmapItems) {
		// Saves the items exactly as sent; no parent counts, phases or Jira sync happen here.
		roadmapItems = roadmapItemRepository.save(roadmapItems);
		return new ResponseEntity<Object>(roadmapItems, HttpStatus.OK);
	}

	@RequestMapping(value = "/sessionBoard/save/{roadmapId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveSessionBoard(@RequestBody SessionBoard sessionBoard,
			@PathVariable String roadmapId) {

		Session session = sessionBoard.getSession();

		Boolean isNewItem = false;
		// A session without an id is new; it gets the first state scheme the repository returns,
		// and its board gets that scheme's first state, when such records exist.
		if (session.getId() == null) {
			isNewItem = true;

			// Set the initial State and StateScheme for the board
			List<StateScheme> statesSchemes = stateSchemeRepository.findAll();

			if (statesSchemes.size() > 0) {
				List<State> states = stateRepository.findByStateScheme(statesSchemes.get(0));

				if (states.size() > 0) {
					sessionBoard.setState(states.get(0));
				}

				session.setStateScheme(statesSchemes.get(0));
			}
		}

		// The session is saved before the board so the board refers to a stored session.
		Session _session = sessionRepository.save(session);

		sessionBoard.setSession(_session);
		SessionBoard newSessionBoard = sessionBoardRepository.save(sessionBoard);

		Roadmap roadmap = roadmapRepository.findOne(roadmapId);

		// Only a new session is added to the roadmap's "boards" filter, which is the list
		// getRoadmapItems reads; an update leaves the filter unchanged.
		if (isNewItem) {

			@SuppressWarnings("unchecked")
			ArrayList<String> boards = (ArrayList<String>) roadmap.getFilters().get("boards");

			if (boards == null) {
				boards = new ArrayList<>();
			}

			boards.add(session.getId());

			roadmap.getFilters().put("boards", boards);
			roadmapRepository.save(roadmap);
		}

		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("roadmap", roadmap);
		meta.put("sessionBoard", newSessionBoard);
		return new ResponseEntity<Object>(meta, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/delete/{id}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteRoadmapItem(@PathVariable("id") String id) {
		if (PropertyValidator.isValid(id)) {

			RoadmapItem item = roadmapItemRepository.findOne(id);

			// Keeps the parent's childsCount in step with the delete, the mirror of the increment
			// in saveRoadmapItem.
			if (PropertyValidator.isValid(item.getParent())) {
				// Update the Parent item
				RoadmapItem parent = roadmapItemRepository.findOne(item.getParent().getId());
				parent.setChildsCount(parent.getChildsCount() - 1);
				roadmapItemRepository.save(parent);
			}

			ArrayList<RoadmapItem> items = new ArrayList<>();
			items.add(item);

			// Only direct children are collected, through their parent id; childsCount 0 skips the
			// lookup.
			if (item.getChildsCount() > 0) {
				List<RoadmapItem> childs = roadmapItemRepository.findByParentId(item.getId());
				items.addAll(childs);
			}

			// Level-1 items are the ones linked to Jira versions, so their stored issues for this
			// (version, item) pair are removed along with them.
			if (item.getLevel() == 1) {
				if (PropertyValidator.isValid(item.getLinkedId())) {
					jiraIssueRepository.deleteByVersionIdAndRoadmapItemId(item.getLinkedId(), item.getId());
				}
			}

			roadmapItemRepository.delete(items);

			return new ResponseEntity<Object>(id, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);
		}
	}

	@RequestMapping(value = "/roadmapitem/details/{id}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRoadmapItemDetails(@PathVariable("id") String id) {

		HashMap<String, Object> meta = new HashMap<String, Object>();

		// Returns only direct children of the given id; an unknown id yields an empty list.
		List<RoadmapItem> childs = roadmapItemRepository.findByParentId(id);
		meta.put("childs", childs);

		return new ResponseEntity<Object>(meta, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/session/update", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateSession(@RequestBody Session session) {
		Session updatedSession = sessionRepository.save(session);
		return new ResponseEntity<Object>(updatedSession, HttpStatus.OK);
	}

	@RequestMapping(value = "/jiraProjects", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> loadJiraProject(@RequestBody AlmAccount almAccount) {
		// The account comes in the request body, so the listing uses whatever credentials the
		// client sends and not a stored account.
		return new ResponseEntity<Object>(almSyncServiceImpl.retrieveJiraProjectList(almAccount), HttpStatus.OK);
	}

	/**
	 * The path variable name must match the mapping template exactly, which is why it is spelled
	 * as it is.
	 */
	@RequestMapping(value = "/jiraProjectVersions/{prokectKey}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> jiraProjectVersions(@RequestBody AlmAccount almAccount,
			@PathVariable("prokectKey") String projectKey) {
		List<JiraVersion> versions = almSyncServiceImpl.retrieveJiraVersions(projectKey, almAccount);
		return new ResponseEntity<Object>(versions, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/linkItem/{id}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> linkRoadmapItem(@RequestBody HashMap<String, Object> linkedItemInfo,
			@PathVariable("id") String id) {
		RoadmapItem item = roadmapItemRepository.findOne(id);
		// The body carries "id" and "type" of the Jira object and an "item" map with its title,
		// dates and almId; that map is stored as the item's linkedItem.
		item.setLinkedId((String) linkedItemInfo.get("id"));
		item.setLinkedType((String) linkedItemInfo.get("type"));

		@SuppressWarnings("unchecked")
		HashMap<String, Object> linkedItem = (HashMap<String, Object>) linkedItemInfo.get("item");
		item.setLinkedItem(linkedItem);

		String startDateStr = (String) linkedItem.get("startDate");
		String endDateStr = (String) linkedItem.get("endDate");

		Date startDate = null;
		Date endDate = null;

		// A date that fails to parse is logged and stays null, so the link still goes ahead with
		// that date cleared.
		try {
			startDate = startDateStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(startDateStr) : null;
		} catch (ParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		try {
			endDate = endDateStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(endDateStr) : null;
		} catch (ParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// The end date is parsed as midnight, so adding 86399 seconds moves it to 23:59:59 of the
		// same day and makes the end day inclusive.
		if (endDate != null) {
			endDate.setSeconds(endDate.getSeconds() + 86399);
		}

		item.setStartDate(startDate);
		item.setEndDate(endDate);
		item.setTitle((String) linkedItem.get("title"));

		if (PropertyValidator.isValid(item.getParent())) {
		}

		// The item is saved before the import so the link is kept even if the Jira fetch that
		// follows fails.
		item = roadmapItemRepository.save(item);

		// Import all the JIRA items under version
		String almId = (String) linkedItem.get("almId");
		AlmAccount almAccount = almAccountRepository.findOne(almId);

		// Issues are tagged with the path id, the same id the item was loaded with.
		ArrayList<JiraIssue> jiraIssues = loadAndSaveJiraVersionContent(almAccount,
				(String) linkedItemInfo.get("id"), id);
		item.setJiraIssues(jiraIssues);

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/resyncLinkItem", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncLinkRoadmapItem(@RequestBody RoadmapItem item) {

		// Resync JIRA VERSION DATA
		AlmAccount almAccount = almAccountRepository.findOne((String) item.getLinkedItem().get("almId"));

		// Any exception from the Jira lookup or a later step returns the unchanged item with 404,
		// and nothing is saved.
		try {
			JiraVersion version = almSyncServiceImpl.retrieveJiraVersion(item.getLinkedId(), almAccount);

			String startDateStr = version.getStartDate();
			String endDateStr = version.getReleaseDate();

			Date startDate = null;
			Date endDate = null;

			try {
				startDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateStr);
			} catch (ParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			try {
				endDate = new SimpleDateFormat("yyyy-MM-dd").parse(endDateStr);
			} catch (ParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			// Same inclusive end-of-day shift as in linkRoadmapItem: midnight plus 86399 seconds
			// gives 23:59:59.
			if (endDate != null) {
				endDate.setSeconds(endDate.getSeconds() + 86399);
			}

			item.setStartDate(startDate);
			item.setEndDate(endDate);
			item.setTitle(version.getName());

			// The raw Jira strings are copied back into linkedItem so the stored link matches what
			// Jira now reports.
			item.getLinkedItem().put("startDate", version.getStartDate());
			item.getLinkedItem().put("endDate", version.getReleaseDate());
			item.getLinkedItem().put("title", version.getName());

			// The parent's range only ever widens: a child starting before the parent moves the
			// parent's start earlier, and a child ending later moves its end later; a child inside
			// the range changes nothing.
			if (PropertyValidator.isValid(item.getParent())) {
				Boolean updateParent = false;
				RoadmapItem parent = roadmapItemRepository.findOne(item.getParent().getId());

				if (startDate != null && item.getStartDate().before(parent.getStartDate())) {
					parent.setStartDate(item.getStartDate());
					updateParent = true;
				}

				if (endDate != null && item.getEndDate().after(parent.getEndDate())) {
					parent.setEndDate(item.getEndDate());
					updateParent = true;
				}

				if (updateParent) {
					roadmapItemRepository.save(parent);
				}
			}

			item = roadmapItemRepository.save(item);
			return new ResponseEntity<Object>(item, HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<Object>(item, HttpStatus.NOT_FOUND);
		}
	}

	@RequestMapping(value = "/roadmapitem/removeLink/{id}", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> removeLinkRoadmapItem(@PathVariable("id") String id) {

		RoadmapItem item = roadmapItemRepository.findOne(id);

		// Only a linked item is changed: its stored issues for this version are deleted before the
		// link fields are cleared, since the version id is needed to find them.
		if (PropertyValidator.isValid(item.getLinkedId())) {
			jiraIssueRepository.deleteByVersionIdAndRoadmapItemId(item.getLinkedId(), item.getId());
			item.setLinkedId(null);
			item.setLinkedType(null);
			item.setLinkedItem(null);
			roadmapItemRepository.save(item);
		}

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}

	@RequestMapping(value = "/releaseTemplates", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseTemplates() {
		List<ReleaseTemplate> releaseTemplates = releaseTemplateRepository.findAll();
		return new ResponseEntity<Object>(releaseTemplates, HttpStatus.OK);
	}

	@RequestMapping(value = "/releaseTemplates/save", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveReleaseTemplates(@RequestBody ReleaseTemplate releaseTemplate) {

		// Phases are saved first so the template refers to stored phase documents; they are then
		// copied into a new ArrayList for setPhases.
		List<ReleaseTemplateItem> phases = releaseTemplateItemRepository.save(releaseTemplate.getPhases());
		ArrayList<ReleaseTemplateItem> _phases = new ArrayList<>();
		_phases.addAll(phases);

		releaseTemplate.setPhases(_phases);
		releaseTemplate = releaseTemplateRepository.save(releaseTemplate);

		return new ResponseEntity<Object>(releaseTemplate, HttpStatus.OK);
	}

	@RequestMapping(value = "/releaseTemplates/delete/{id}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteReleaseTemplates(@PathVariable("id") String id) {

		ReleaseTemplate releaseTemplate = releaseTemplateRepository.findOne(id);
		// Phases are separate documents, so they are deleted explicitly before the template
		// itself.
		releaseTemplateItemRepository.delete(releaseTemplate.getPhases());
		releaseTemplateRepository.delete(releaseTemplate);

		HashMap<String, Object> response = new HashMap<>();
		response.put("id", id);

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/releasePhase/delete/{id}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteReleasePhase(@PathVariable("id") String id,
			@RequestBody ReleaseTemplate releaseTemplate) {

		HashMap<String, Object> response = new HashMap<>();

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/releasePhase/save", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveReleasePhase(@RequestBody ReleaseTemplateItem releaseTemplateItem) {

		// Saves one phase on its own; templates that already list it see the change through their
		// reference.
		releaseTemplateItem = releaseTemplateItemRepository.save(releaseTemplateItem);

		return new ResponseEntity<Object>(releaseTemplateItem, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/boardItem/{query}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> searchBoardFeatures(@PathVariable("query") String searchQuery,
			@PathVariable("sessionBoardId") String sessionBoardId) {

		// Match the search text literally, not as a regular expression
		String pattern = searchQuery != null ? Pattern.quote(searchQuery) : null;
		// "i" makes the match ignore case; with the quoted pattern, "a.b" matches "A.B" but not
		// "axb".
		String options = "i";
		Criteria searchCriteria = new Criteria();

		// A blank query leaves searchCriteria empty, so every item on the board is returned.
		if (PropertyValidator.isValid(searchQuery)) {
			searchCriteria = new Criteria().orOperator(Criteria.where("title").regex(pattern, options),
					Criteria.where("jiraKey").regex(pattern, options));
		}

		// Items refer to boards by DBRef, so the match is on the reference's $id as an ObjectId;
		// the path value must be a valid ObjectId string or the constructor throws.
		Criteria sessionCriteria = Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId));
		Query query = new Query();
		query.addCriteria(sessionCriteria);
		query.addCriteria(searchCriteria);
		List<Item> items = mongoTemplate.find(query, Item.class);

		return new ResponseEntity<Object>(items, HttpStatus.OK);
	}

	@RequestMapping(value = "/roadmapitem/boardItem/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> loadBoardFeatures(
			@PathVariable("sessionBoardId") String sessionBoardId) {

		HashMap<String, Object> response = new HashMap<>();

		// The same board criteria serve both queries, which differ only in item type: features go
		// under "features" and user stories under "childs".
		Criteria sessionCriteria = Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId));
		Query query = new Query();
		query.addCriteria(sessionCriteria);
		query.addCriteria(Criteria.where("type").is(Item.FEATURE));
		List<Item> items = mongoTemplate.find(query, Item.class);
		response.put("features", items);

		query = new Query();
		query.addCriteria(sessionCriteria);
		query.addCriteria(Criteria.where("type").is(Item.USER_STORY));
		items = mongoTemplate.find(query, Item.class);
		response.put("childs", items);

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	private ArrayList<JiraIssue> loadAndSaveJiraVersionContent(AlmAccount almAccount, String versionId,
			String roadmapItemId) {

		// Whatever the sync service returns is tagged and saved again under this roadmap item, so
		// the same version linked from two items gives two tagged sets.
		ArrayList<JiraIssue> jiraItems = almSyncServiceImpl.retrieveAndSaveVersionData(almAccount, versionId);

		jiraItems.forEach(item -> {
			item.setVersionId(versionId);
			item.setRoadmapItemId(roadmapItemId);
		});

		jiraIssueRepository.save(jiraItems);
		return jiraItems;
	}

	private Date normalizeDate(final Date date) {
		// Clears every time field to get midnight of the same day in the default time zone;
		// 14:35:20.123 becomes 00:00:00.000.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
