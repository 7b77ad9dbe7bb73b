/*
 * Serves solution-board data and edits for a multi-tenant planning service backed by MongoDB, and
 * mirrors link changes to external ALM accounts of type "tfs" or "jira". The read paths
 * (getSolutionData, getPiBoardData) run one raw query for the items and turn each document into an
 * Item through createItemForSolution, collecting the referenced status and link ids as they go.
 * They then load those ids in bulk and swap the placeholder references for the loaded entities.
 * The write paths save links and dependencies through the repositories, start background threads
 * that call the ALM through addRelationLinkInTFS or addIssueLinkInJira, and announce each change
 * with a PushSender message of type "Links". Board listings are limited to the caller's tenant and
 * to the solution areas and workspaces that solutionAreaService reports as visible. The class
 * keeps no state beyond its injected collaborators, so all sharing goes through the database and
 * the current security context.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.util.JSON;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.jira.bo.TFSLinkType;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.controller.SolutionController;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.BoardFilterRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("solutionService")
@Transactional
@SuppressWarnings("unchecked")
class SolutionServiceImpl implements SolutionService
{
	/**
	 * Entries from this service are written under the SolutionController logger name, so they
	 * appear next to the controller's own log lines.
	 */
	private static final Logger	LOGGER	= LoggerFactory.getLogger(SolutionController.class);

	/**
	 * Low-level TFS calls: item updates that carry relation fields, and the per-type state lookups
	 * used when workflows are built.
	 */
	@Autowired
	private TFSUtils			tfsUtils;

	@Autowired
	private AlmAccountRepository		almAccountRepository;

	/**
	 * Higher-level TFS operations used here: linking projects to a solution, removing relations,
	 * fetching epic items and fetching board filters.
	 */
	@Autowired
	private TFSservice					tfSservice;

	@Autowired
	private SolutionBoardRepository		solutionBoardRepository;

	@Autowired
	private ItemRepository				itemRepository;

	@Autowired
	private ItemLinkRepository			itemLinkRepository;

	@Autowired
	private SessionBoardRepository		sessionBoardRepository;

	@Autowired
	private IssueTypeRepository			issueTypeRepository;

	@Autowired
	private TFSProjectRepository		tfsProjectRepository;

	@Autowired
	private WorkFlowItemTypeRepository	workFlowItemTypeRepository;

	@Autowired
	private WorkFlowRepository			workFlowRepository;

	@Autowired
	private StatusRepository			statusRepository;

	@Autowired
	private EpicFeaturesRepository		epicFeaturesRepository;

	@Autowired
	private ExportUtil					exportUtil;

	/**
	 * Used only for its MongoTemplate, with which the read paths run raw collection finds that
	 * return DBObject documents instead of mapped entities.
	 */
	@Autowired
	private CustomRepository			customRepository;

	/**
	 * Same type as almSyncService. removeEpic and deleteExistingLink use this field to retrieve
	 * single issues, while the link and dependency code goes through almSyncService.
	 */
	@Autowired
	private ALMSyncService				almService;

	@Autowired
	private SessionRepository			sessionRepository;

	@Autowired
	private ItemJiraDependencyRepository	itemJiraDependencyRepository;

	@Autowired
	private AlmErrorRepository		almErrorRepository;

	@Autowired
    private PlanService                   planService;

	@Autowired
	private ALMSyncService				almSyncService;
	
	/**
	 * Runs the typed queries that map documents straight to entities, as in the board searches and
	 * sprint listings.
	 */
	@Autowired
	private MongoTemplate				mongoTemplate;
	
	/**
	 * Supplies the solution areas and workspaces visible to the current user, which gate every
	 * board listing.
	 */
	@Autowired
	private SolutionAreaService	solutionAreaService;

	@Autowired
	private ContainerRepository	containerRepository;

	@Autowired
	private BoardFilterRepository	boardFilterRepository;
	
	/**
	 * Builds the board view in three passes. First, one raw query fetches every non-archived item
	 * of the tenant on the given solution board. Second, each document becomes an Item whose
	 * status and links are placeholders. Third, the referenced statuses and links are loaded in
	 * bulk and replace the placeholders. EPIC items go to "epics", all others to "features", and
	 * the board's EpicFeature rows to "epicFeatures". Any exception, including a solutionId that
	 * is not a valid ObjectId, gives a failure map instead of propagating.
	 */
	@Override
	public HashMap<String, Object> getSolutionData(String solutionId)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		try
		{
			// The tenant comes from the user context, so every item and status query is scoped to
			// the caller's company.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// Items point at their board through a DBRef, so the match is on the reference's $id,
			// and the id string must become an ObjectId for the comparison to match.
			query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionId)));
			query.with(new Sort(Sort.Direction.ASC, "sequence"));
		    
			// Only the criteria from getQueryObject reach the raw collection find, so the cursor's
			// own sort on backlogSequence ascending decides the item order.
			DBCursor dbCursorPrefix = customRepository.getMongoTemplate().getCollection("item").find(query.getQueryObject()).sort(new BasicDBObject("backlogSequence", 1));
	

			// toArray reads the whole cursor into memory. The documents are needed as a list
			// because each one is converted in the loop below.
			List<DBObject> allItems = dbCursorPrefix.toArray();
			// One map is shared by every createItemForSolution call. It records each status and
			// link id already queued, so an id referenced by ten items is added to the bulk-load
			// lists only once.
			HashMap<String, String> duplicationAvoidMap = new HashMap<String, String>();
			ArrayList<Object> statuses = new ArrayList<Object>();
			// All issue types are read once and keyed by id, so createItemForSolution resolves
			// each item's type from memory rather than with a query per item.
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();

			issueTypes.forEach(issueType -> {
				issueTypeMapById.put(issueType.getId(), issueType);
			});

			ArrayList<String> itemLinks = new ArrayList<String>();
			ArrayList<String> almLinks = new ArrayList<String>();
			ArrayList<String> almSolLinks = new ArrayList<String>();
			List<Item> epics = new ArrayList<Item>();
			List<Item> features = new ArrayList<Item>();
			List<Item> currentBoardItems = new ArrayList<Item>();

			if (PropertyValidator.isValid(allItems))
			{
				for (DBObject vo : allItems)
				{
					// Passing null for the team and container maps makes createItemForSolution
					// skip team-container resolution entirely, since that step needs both maps to
					// be non-empty.
					Item item = createItemForSolution(vo, duplicationAvoidMap, statuses, itemLinks, almLinks, almSolLinks, null, null, issueTypeMapById);
					// Every item gets the board loaded above, so all items share one SolutionBoard
					// instance.
					item.setSolutionBoard(solutionBoard);
					currentBoardItems.add(item);
					// Only EPIC is separated out; every other type, not just FEATURE, lands in the
					// features list.
					if (item.getType().equals(Item.EPIC))
						epics.add(item);
					else
						features.add(item);
				}
			}

			// Bulk loads by the ids collected during conversion: three queries in total, however
			// many items reference links.
			List<ItemLink> allItemLinks = itemLinkRepository.findByIdIn(itemLinks);
			List<ItemJiraDependency> allAlmLinks = itemJiraDependencyRepository.findByIdIn(almLinks);
			List<ItemJiraDependency> allAlmSolLinks = itemJiraDependencyRepository.findByIdIn(almSolLinks);

			query = new Query();

			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// The statuses list holds the raw ObjectId values taken from the DBRefs, so this $in
			// compares ObjectIds with ObjectIds. Archived statuses and those of another tenant are
			// left out, and later resolve to null.
			query.addCriteria(Criteria.where("_id").in(statuses));

			dbCursorPrefix = customRepository.getMongoTemplate().getCollection("status").find(query.getQueryObject());
			List<DBObject> statusesRaw = dbCursorPrefix.toArray();
			ArrayList<Status> allStatuses = new ArrayList<Status>();

			if (PropertyValidator.isValid(statusesRaw))
			{
				// Status has a constructor that reads a raw DBObject, which matches the raw cursor
				// used for the items.
				statusesRaw.forEach(vo -> {
					allStatuses.add(new Status(vo));
				});
			}

			Map<String, ItemLink> itemLinksMap = new HashMap<String, ItemLink>();
			Map<String, ItemJiraDependency> almLinksMap = new HashMap<String, ItemJiraDependency>();
			Map<String, ItemJiraDependency> almSolLinksMap = new HashMap<String, ItemJiraDependency>();
			Map<String, Status> statusesMap = new HashMap<String, Status>();

			// Map links and statuses

			if (PropertyValidator.isValid(allItemLinks))
			{
				allItemLinks.forEach(item -> {
					itemLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allAlmLinks))
			{
				allAlmLinks.forEach(item -> {
					almLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allAlmSolLinks))
			{
				allAlmSolLinks.forEach(item -> {
					almSolLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allStatuses))
			{
				allStatuses.forEach(item -> {
					// Workflow and workflow item type are cleared on each loaded status, so the
					// response carries only the status itself and not its nested workflow
					// documents.
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					statusesMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(currentBoardItems))
			{
				// Each item's placeholder status holds only an id, and the lookup swaps in the
				// loaded Status. An item with no status reference has a placeholder with a null
				// id; HashMap.get(null) returns null, so such an item ends with a null status
				// rather than failing.
				for (Item item : currentBoardItems)
				{
					// Setting status.
					item.setStatus(statusesMap.get(item.getStatus().getId()));

					// Clean links before sending
					// Source item links.
					List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
					// Solution source links are filtered to this board. A link survives only when
					// the bulk load found it and its solutionId equals solutionId. For example,
					// with solutionId "S1", links loaded with solution ids "S1", "S2" and none
					// keep only the first.
					if (PropertyValidator.isValid(solutionSourceItemLinks))
					{
						ArrayList<ItemLink> newItemLinks = new ArrayList<ItemLink>();
						solutionSourceItemLinks.forEach(link -> {
							ItemLink savedLink = itemLinksMap.get(link.getId());
							if (PropertyValidator.isValid(savedLink) && PropertyValidator.isValid(savedLink.getSolutionId()) && savedLink.getSolutionId().equals(solutionId))
								newItemLinks.add(savedLink);
						});
						item.setSolutionSourceItemLinks(newItemLinks);
					}

					List<ItemLink> _temLinks = item.getItemLinks();
					if (PropertyValidator.isValid(_temLinks))
					{
						ArrayList<ItemLink> newItemLinks = new ArrayList<ItemLink>();
						// Plain item links are not filtered by solution. Each placeholder is
						// replaced, position for position, by the link loaded under its id.
						_temLinks.forEach(link -> {
							ItemLink savedLink = itemLinksMap.get(link.getId());
							newItemLinks.add(savedLink);
						});
						item.setItemLinks(newItemLinks);
					}
					// Jira links
					List<ItemJiraDependency> orgAlmLinks = item.getJiraDependencies();
					if (PropertyValidator.isValid(orgAlmLinks))
					{
						ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<ItemJiraDependency>();
						// Null entries in the stored dependency list are skipped; the rest are
						// replaced by the dependencies loaded under their ids.
						orgAlmLinks.forEach(link -> {
							if (PropertyValidator.isValid(link))
							{
								newJiraLinks.add(almLinksMap.get(link.getId()));
							}
						});
						item.setJiraDependencies(newJiraLinks);
					}
				}

			}
			// EpicFeature rows pair an epic key with a feature key on this board and are returned
			// unchanged alongside the items.
			List<EpicFeature> epicFeatures = epicFeaturesRepository.findBySolutionBoardId(solutionId);

			// response part
			response.put("status", "success");
			response.put("epicFeatures", epicFeatures);
			response.put("epics", epics);
			response.put("features", features);

		} catch (Exception ex)
		{

			// Only the status, statusCode and reason keys are set on failure, so callers tell the
			// outcomes apart by "status".
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Server exception while fetching data.");
		}

		return response;
	}

	/**
	 * Returns the TFS projects stored under the board's id; the board itself must be non-null.
	 */
	@Override
	public List<TFSProject> getSolutionAllTfsProjects(SolutionBoard solutionBoard)
	{
		return tfsProjectRepository.findBySolutionId(solutionBoard.getId());
	}

	/**
	 * Finds the live boards of the caller's tenant whose title contains the search text, ignoring
	 * case, and keeps only those the user may see. A board with neither a solution area nor a
	 * workspace is always kept. Otherwise it is kept when its solution area, or failing that its
	 * workspace, is among the ids returned by getSolutionAreasAndCollections. The tenant is read
	 * from the authenticated principal's context map.
	 */
	@Override
	public HashMap<String, Object> searchSolutionBoards(String search) throws Exception{
		HashMap<String, Object> response = new HashMap<>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// String.valueOf turns a missing tenant entry into the text "null", which then matches no
		// board instead of throwing.
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		Query query = new Query();
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
		query.addCriteria(tenantCriteria);
		query.addCriteria(Criteria.where("archive").is(false));
		// rowStatus 0 together with archive false selects active boards; getArchivedSolutionBoards
		// runs the same query with rowStatus 1.
		query.addCriteria(Criteria.where("rowStatus").is(0));
		
		String options = "i";
		Criteria searchCriteria = null;
		// Pattern.quote makes the search text match literally, so "a.b" finds "A.B plan" but not
		// "axb", and the "i" option ignores case. A null search makes Pattern.quote throw before
		// any query runs.
		searchCriteria = Criteria.where("title").regex(Pattern.quote(search), options);
		query.addCriteria(searchCriteria);
		
		
		List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
		ArrayList<SolutionBoard> allowedSolutionBoards = new ArrayList<SolutionBoard>();
		
		if(PropertyValidator.isValid(solutionBoards)) {
			// The visibility lookup runs only when at least one board matched, so an empty result
			// costs no extra call.
			HashMap<String, Object> solutionAreaAndCollections = solutionAreaService.getSolutionAreasAndCollections(null);
			List<SolutionArea> allowedSolutionAreas = (List<SolutionArea>) solutionAreaAndCollections.get("solutionAreas");
			List<WorkSpace> allowedWorkspaces = (List<WorkSpace>) solutionAreaAndCollections.get("workspaces");
			
			// Used as a set. Area ids and workspace ids share one map, which depends on ids being
			// unique across both collections.
			HashMap<String, String> solutionAreaAndCollectionsMap = new HashMap<String, String>();
			
			if(PropertyValidator.isValid(allowedSolutionAreas)) {
				allowedSolutionAreas.stream().forEach(sa->{
					solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
				});
			}
			if(PropertyValidator.isValid(allowedWorkspaces)) {
				allowedWorkspaces.stream().forEach(sa->{
					solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
				});
			}
			
			for(SolutionBoard solBoard:solutionBoards) {
				// Boards not assigned to any area or workspace are visible to every user of the
				// tenant.
				if(solBoard.getSolutionArea() == null && solBoard.getWorkSpace() == null) {
					allowedSolutionBoards.add(solBoard);
					continue;
				}
				
				// Area membership is checked first, and the workspace is consulted only when the
				// area is missing or not visible. Example: a board in hidden area A1 but visible
				// workspace W1 is still kept through W1.
				if(PropertyValidator.isValid(solBoard.getSolutionArea()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getSolutionArea().getId())) {
					allowedSolutionBoards.add(solBoard);
				}
				else if(PropertyValidator.isValid(solBoard.getWorkSpace()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getWorkSpace().getId())) {
					allowedSolutionBoards.add(solBoard);
				}
			}
		}
		
		response.put("boards", allowedSolutionBoards);
		return response;
	}

	/**
	 * Lists the boards of the caller's tenant with rowStatus 1 and archive false. It applies the
	 * same area and workspace visibility filter as searchSolutionBoards but no title search.
	 */
	@Override
	public HashMap<String, Object> getArchivedSolutionBoards() throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		Query query = new Query();
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
		query.addCriteria(tenantCriteria);
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("rowStatus").is(1));
		List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
		
		ArrayList<SolutionBoard> allowedSolutionBoards = new ArrayList<SolutionBoard>();
		
		
		if(PropertyValidator.isValid(solutionBoards)) {
			
			HashMap<String, Object> solutionAreaAndCollections = solutionAreaService.getSolutionAreasAndCollections(null);
			List<SolutionArea> allowedSolutionAreas = (List<SolutionArea>) solutionAreaAndCollections.get("solutionAreas");
			List<WorkSpace> allowedWorkspaces = (List<WorkSpace>) solutionAreaAndCollections.get("workspaces");
			
			
			HashMap<String, String> solutionAreaAndCollectionsMap = new HashMap<String, String>();
			
			if(PropertyValidator.isValid(allowedSolutionAreas)) {
				allowedSolutionAreas.stream().forEach(sa->{
					solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
				});
			}
			if(PropertyValidator.isValid(allowedWorkspaces)) {
				allowedWorkspaces.stream().forEach(sa->{
					solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
				});
			}
			
			for(SolutionBoard solBoard:solutionBoards) {
				if(solBoard.getSolutionArea() == null && solBoard.getWorkSpace() == null) {
					allowedSolutionBoards.add(solBoard);
					continue;
				}
				
				if(PropertyValidator.isValid(solBoard.getSolutionArea()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getSolutionArea().getId())) {
					allowedSolutionBoards.add(solBoard);
				}
				else if(PropertyValidator.isValid(solBoard.getWorkSpace()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getWorkSpace().getId())) {
					allowedSolutionBoards.add(solBoard);
				}
			}
		}
		
		response.put("boards", allowedSolutionBoards);
		
		
		return response;
	}

	/**
	 * Returns the live boards the current user has starred. It sets the favourite flag on each, so
	 * the response states they are starred for this user.
	 */
	@Override
	public HashMap<String, Object> getStarredBoards() throws Exception {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Query query = new Query();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(Criteria.where("archive").is(false));
		// favouriteForUsers is an array of user ids; $in with the single current id matches any
		// board whose array contains it.
		query.addCriteria(Criteria.where("favouriteForUsers").in(currentUser.getId()));
		List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
		
		if(PropertyValidator.isValid(solutionBoards)) {
			for(SolutionBoard sb : solutionBoards) {
				sb.setFavouriteForCuurrentUser(true);
			}
		}
		responseJson.put("boards", solutionBoards);
		return responseJson;
	}

	/**
	 * Adds or removes the current user's id in the board's favouriteForUsers list according to
	 * params "starred", saves the board and returns it with success true. An unknown
	 * solutionBoardId returns only success false. params must hold a non-null Boolean under
	 * "starred", because it is unboxed in the if below.
	 */
	@Override
	public HashMap<String, Object> starABoard(Map<String, Object> params) throws Exception {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String solutionBoardId = (String) params.get("solutionBoardId");
		Boolean starred = (Boolean) params.get("starred");
		
		SolutionBoard solutionboard = solutionBoardRepository.findById(solutionBoardId);
		if(PropertyValidator.isValid(solutionboard)) {
			
			// A board with no list gets an empty one first, so the add and remove below never meet
			// null.
			if(solutionboard.getFavouriteForUsers() == null) {
				solutionboard.setFavouriteForUsers(new ArrayList<String>());
			}
			
			if(starred) {
				// The user id is added only if absent, so starring twice leaves a single entry.
				String existingUID = solutionboard.getFavouriteForUsers().stream().filter(uid-> uid.equals(currentUser.getId())).findAny().orElse(null);
				if(existingUID == null) {
					solutionboard.getFavouriteForUsers().add(currentUser.getId());
				}
				solutionboard.setFavouriteForCuurrentUser(true);
			}
			else {
				// List.remove(Object) drops the first equal id, and because adds are guarded there
				// is at most one. Unstarring a board that was never starred changes nothing, but
				// the board is still saved.
				solutionboard.getFavouriteForUsers().remove(currentUser.getId());
				solutionboard.setFavouriteForCuurrentUser(false);
			}
			solutionBoardRepository.save(solutionboard);
			responseJson.put("board", solutionboard);
			responseJson.put("success", true);
		}
		else {
			responseJson.put("success", false);
		}
		
		return responseJson;
	}

	/**
	 * Returns id-and-title copies of every board of the tenant that the user may see, using the
	 * same area and workspace rules as searchSolutionBoards. The query filters on tenant alone, so
	 * boards of any rowStatus and archived boards are included.
	 */
	@Override
	public HashMap<String, Object> getAllAccessibleBoards(Map<String, Object> params) throws Exception {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> response = new HashMap<>();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		List<SolutionBoard> solutionBoards = mongoTemplate.find(new Query(Criteria.where("tenant").is(tenant)), SolutionBoard.class);
		HashMap<String, Object> solutionAreaAndCollections = solutionAreaService.getSolutionAreasAndCollections(null);
		List<SolutionArea> allowedSolutionAreas = (List<SolutionArea>) solutionAreaAndCollections.get("solutionAreas");
		List<WorkSpace> allowedWorkspaces = (List<WorkSpace>) solutionAreaAndCollections.get("workspaces");
		ArrayList<SolutionBoard> allowedSolutionBoards = new ArrayList<SolutionBoard>();
		
		HashMap<String, String> solutionAreaAndCollectionsMap = new HashMap<String, String>();
		
		if(PropertyValidator.isValid(allowedSolutionAreas)) {
			allowedSolutionAreas.stream().forEach(sa->{
				solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
			});
		}
		if(PropertyValidator.isValid(allowedWorkspaces)) {
			allowedWorkspaces.stream().forEach(sa->{
				solutionAreaAndCollectionsMap.put(sa.getId(), sa.getId());
			});
		}
		
		for(SolutionBoard solBoard:solutionBoards) {
			if(solBoard.getSolutionArea() == null && solBoard.getWorkSpace() == null) {
				// Each visible board is reduced through minimisedSolutionBoard before it is added.
				allowedSolutionBoards.add(minimisedSolutionBoard(solBoard));
				continue;
			}
			
			if(PropertyValidator.isValid(solBoard.getSolutionArea()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getSolutionArea().getId())) {
				allowedSolutionBoards.add(minimisedSolutionBoard(solBoard));
			}
			else if(PropertyValidator.isValid(solBoard.getWorkSpace()) && solutionAreaAndCollectionsMap.containsKey(solBoard.getWorkSpace().getId())) {
				allowedSolutionBoards.add(minimisedSolutionBoard(solBoard));
			}
		}
		
		response.put("boards", allowedSolutionBoards);
		
		return response;
	}
	
	/**
	 * Builds a fresh SolutionBoard with only id and title. The loaded entity is left untouched,
	 * and every other field of the copy stays at its default.
	 */
	private SolutionBoard minimisedSolutionBoard(SolutionBoard solutionBoard) {
		SolutionBoard copy = new SolutionBoard();
		copy.setId(solutionBoard.getId());
		copy.setTitle(solutionBoard.getTitle());
		return copy;
	}

	/**
	 * Builds the PI (session) board view: all non-archived FEATURE items of the tenant placed on
	 * sessionBoardId, each with its status, team containers, links and rendered custom field
	 * values. solutionId is used only to keep the solution source links that belong to that
	 * solution. When the board's session has TFS configurations, the response also carries the
	 * session's TFS projects with their item types, workflow and statuses. Failures are logged and
	 * turned into a failure map.
	 */
	@Override
	public HashMap<String, Object> getPiBoardData(String sessionBoardId, String solutionId)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		try
		{
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			// The full board is loaded because its containers, teams and session are needed below.
			// A missing board leaves sessionBoard null, and the method ends in the failure map.
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			SessionBoard board = new SessionBoard(sessionBoardId);
			sessionBoards.add(board);
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("type").is(Item.FEATURE));
			// sessionBoards is an array of DBRefs, so this matches items where any element's $id
			// equals the board's ObjectId.
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			query.with(new Sort(Sort.Direction.ASC, "sequence"));
			
			DBCursor dbCursorPrefix = customRepository.getMongoTemplate().getCollection("item").find(query.getQueryObject()).sort(new BasicDBObject("backlogSequence", 1));

			List<DBObject> allItems = dbCursorPrefix.toArray();
			HashMap<String, Team> teamMapById = new HashMap<>();
			HashMap<String, Container> containerMapById = new HashMap<>();
			// The board's teams and containers become lookup maps, so createItemForSolution can
			// resolve each team container without loading teams or containers itself.
			List<Container> containers = sessionBoard.getContainers();
			List<Team> teams = sessionBoard.getTeams();

			containers.forEach(container -> {
				containerMapById.put(container.getId(), container);
			});
			teams.forEach(team -> {
				teamMapById.put(team.getId(), team);
			});

			ArrayList<Object> statuses = new ArrayList<>();
			HashMap<String, String> duplicationAvoidMap = new HashMap<>();
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<>();

			issueTypes.forEach(issueType -> {
				issueTypeMapById.put(issueType.getId(), issueType);
			});

			ArrayList<String> itemLinks = new ArrayList<>();
			ArrayList<String> almLinks = new ArrayList<>();
			ArrayList<String> almSolLinks = new ArrayList<>();
			List<Item> parentItems = new ArrayList<>();
			List<Item> currentBoardItems = new ArrayList<>();

			// The field mapping is computed once per board and reused for every item's custom
			// values.
			Collection<ItemJiraFieldMap> configFields = getItemJiraFieldMap(sessionBoard);
			if (PropertyValidator.isValid(allItems))
			{
				for (DBObject vo : allItems)
				{
					Item item = createItemForSolution(vo, duplicationAvoidMap, statuses, itemLinks, almLinks, almSolLinks, teamMapById, containerMapById, issueTypeMapById);

					// Each returned item carries a single SessionBoard holding only this board's
					// id, instead of the full list stored on the document.
					SessionBoard itemSessionBoard = new SessionBoard();
					itemSessionBoard.setId(sessionBoardId);
					ArrayList<SessionBoard> sbs = new ArrayList<>();
					sbs.add(itemSessionBoard);

					item.setSessionBoards(sbs);
					currentBoardItems.add(item);
					// Raw custom-field values kept under jiraFieldByKey are converted to display
					// text using the board's field configuration; items without them skip this
					// step.
					if (PropertyValidator.isValid(item.getJiraFieldByKey())){
						item.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
					}
					// parentItems and currentBoardItems hold the same Item objects, so the status
					// and link replacements made below also show in the "items" response.
					parentItems.add(item);
				}
			}

			List<ItemLink> allItemLinks = itemLinkRepository.findByIdIn(itemLinks);
			List<ItemJiraDependency> allAlmLinks = itemJiraDependencyRepository.findByIdIn(almLinks);
			List<ItemJiraDependency> allAlmSolLinks = itemJiraDependencyRepository.findByIdIn(almSolLinks);

			query = new Query();

			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("_id").in(statuses));

			dbCursorPrefix = customRepository.getMongoTemplate().getCollection("status").find(query.getQueryObject());
			List<DBObject> statusesRaw = dbCursorPrefix.toArray();
			ArrayList<Status> allStatuses = new ArrayList<>();

			if (PropertyValidator.isValid(statusesRaw))
			{
				statusesRaw.forEach(vo -> {
					allStatuses.add(new Status(vo));
				});
			}

			Map<String, ItemLink> itemLinksMap = new HashMap<>();
			Map<String, ItemJiraDependency> almLinksMap = new HashMap<>();
			Map<String, ItemJiraDependency> almSolLinksMap = new HashMap<>();
			Map<String, Status> statusesMap = new HashMap<>();

			// Map links and statuses

			if (PropertyValidator.isValid(allItemLinks))
			{
				allItemLinks.forEach(item -> {
					itemLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allAlmLinks))
			{
				allAlmLinks.forEach(item -> {
					almLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allAlmSolLinks))
			{
				allAlmSolLinks.forEach(item -> {
					almSolLinksMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(allStatuses))
			{
				allStatuses.forEach(item -> {
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					statusesMap.put(item.getId(), item);
				});
			}

			if (PropertyValidator.isValid(currentBoardItems))
			{
				for (Item item : currentBoardItems)
				{
					// Setting status.
					item.setStatus(statusesMap.get(item.getStatus().getId()));

					// Same solution filter as getSolutionData: only links found by the bulk query
					// and tagged with solutionId survive.
					List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
					if (PropertyValidator.isValid(solutionSourceItemLinks))
					{
						ArrayList<ItemLink> newItemLinks = new ArrayList<>();
						solutionSourceItemLinks.forEach(link -> {
							ItemLink savedLink = itemLinksMap.get(link.getId());
							if (PropertyValidator.isValid(savedLink) && PropertyValidator.isValid(savedLink.getSolutionId()) && savedLink.getSolutionId().equals(solutionId))
								newItemLinks.add(savedLink);
						});
						item.setSolutionSourceItemLinks(newItemLinks);
					}

					List<ItemLink> _temLinks = item.getItemLinks();
					if (PropertyValidator.isValid(_temLinks))
					{
						ArrayList<ItemLink> newItemLinks = new ArrayList<>();
						_temLinks.forEach(link -> {
							ItemLink savedLink = itemLinksMap.get(link.getId());
							// Here a link id with no loaded document is dropped, so the list can
							// shrink.
							if (PropertyValidator.isValid(savedLink))
								newItemLinks.add(savedLink);
						});
						item.setItemLinks(newItemLinks);
					}
					// Jira links
					List<ItemJiraDependency> orgAlmLinks = item.getJiraDependencies();
					if (PropertyValidator.isValid(orgAlmLinks))
					{
						ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();
						orgAlmLinks.forEach(link -> {
							if (PropertyValidator.isValid(link))
							{
								ItemJiraDependency newLink = almLinksMap.get(link.getId());
								// Dependencies not found by the bulk load are dropped as well.
								if (PropertyValidator.isValid(newLink))
									newJiraLinks.add(newLink);
							}
						});
						item.setJiraDependencies(newJiraLinks);
					}
				}
			}

			// "items" is set before the TFS section, so an exception there leaves a response
			// holding both the items and the failure keys.
			response.put("items", parentItems);
			// TFS project details are added only when the board's session has TFS ALM
			// configurations; otherwise the response has no "tfsProjects" key.
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations()))
			{
				List<TFSProject> tfsProjects = tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());

				if (PropertyValidator.isValid(tfsProjects))
				{
					for (int i = 0; i < tfsProjects.size(); i++)
					{
						TFSProject project = tfsProjects.get(i);
						// Item types and the workflow are looked up per project by the session id
						// and the project's TFS id, then attached to the project object in the
						// response.
						List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setItemTypes(itemTypes);
						WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setWorkFlow(workflow);
						List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);
						if (PropertyValidator.isValid(workflowStatuses))
						{
							// Each status's item type is replaced by a new object holding only id
							// and title, which keeps the nested document out of the response.
							workflowStatuses.forEach(st -> {
								WorkFlowItemType itemType = new WorkFlowItemType();
								itemType.setId(st.getWorkFlowItemType().getId());
								itemType.setTitle(st.getWorkFlowItemType().getTitle());
								st.setWorkFlowItemType(itemType);
							});
						}
						workflow.setStatuses(workflowStatuses);
					}
				}

				response.put("tfsProjects", tfsProjects);
			}
		} catch (Exception ex)
		{
			// The stack trace is logged before the failure map is built.
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Server exception while fetching data.");
		}

		return response;

	}

	/**
	 * Creates solution-level links from one source item. The source is reloaded from the
	 * repository, each link is validated and its target loaded. Accepted links are appended to the
	 * source's solutionSourceItemLinks and the target's solutionTargetItemLinks. Rejected links
	 * are removed from itemLinks and reported under "linkErrors". The survivors and the changed
	 * items are saved, and a "Links" push carries the saved links inside metaMap. When the ALM
	 * settings allow, each accepted link also starts a background thread that mirrors it in the
	 * ALM.
	 */
	@Override
	public HashMap<String, Object> createItemLinks(ArrayList<ItemLink> itemLinks, Item sourceItem, SolutionBoard solutionBoard, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();

		// Only the stored copy of the source item is changed and saved, never the object passed
		// in. A missing id or an unknown item gives the "Invalid source item." failure.
		Item unsafeSourceItem = null;
		if (PropertyValidator.isValid(sourceItem) && PropertyValidator.isValid(sourceItem.getId()))
			unsafeSourceItem = itemRepository.findById(sourceItem.getId());

		// Validate data before save
		if (PropertyValidator.isValid(unsafeSourceItem))
		{
			Item saveSourceItem = unsafeSourceItem;
			if (PropertyValidator.isValid(itemLinks))
			{
				ArrayList<Item> targetItems = new ArrayList<Item>();
				HashMap<String, Item> targetItemMap = new HashMap<String, Item>();
				// The list is created here so that isLinkAlreadyExist and the append below can
				// rely on it being non-null.
				if (saveSourceItem.getSolutionSourceItemLinks() == null)
					saveSourceItem.setSolutionSourceItemLinks(new ArrayList<>());

				ArrayList<HashMap<String, String>> linkErros = new ArrayList<>();
				for (int i = 0; i < itemLinks.size(); i++)
				{
					ItemLink itemLink = itemLinks.get(i);
					boolean linkArleadyExist = false;
					// validateItemLinkForSave requires every id, the status, the type and a level
					// of Solution. The target is loaded only for links that pass.
					boolean linkValid = validateItemLinkForSave(itemLink);
					Item targetItem = null;
					if (linkValid)
					{
						// targetItemMap caches targets for this call. Several links to one target
						// share a single loaded Item, and that Item collects all their link
						// entries before one save.
						targetItem = targetItemMap.get(itemLink.getTargetItemId());
						if (targetItem == null)
						{
							targetItem = itemRepository.findById(itemLink.getTargetItemId());
							if (PropertyValidator.isValid(targetItem))
							{
								targetItemMap.put(targetItem.getId(), targetItem);
								targetItems.add(targetItem);
								linkArleadyExist = isLinkAlreadyExist(itemLink, saveSourceItem, targetItem);
							}
						}
					}

					final Item safeTargetItem = targetItem;
					final AlmAccount sourceAlmAccount;
					final AlmAccount targetAlmAccount;

					// A link is accepted when three conditions hold: the target exists, the link
					// is valid, and no equivalent link already joins the two items in this
					// solution.
					if (PropertyValidator.isValid(targetItem) && linkValid && !linkArleadyExist)
					{

						if (targetItem.getSolutionTargetItemLinks() == null)
							targetItem.setSolutionTargetItemLinks(new ArrayList<>());
						targetItem.getSolutionTargetItemLinks().add(itemLink);
						// Both sides are changed in memory only; nothing is written until every
						// link has been checked.
						saveSourceItem.getSolutionSourceItemLinks().add(itemLink);

						// The ALM accounts named on the link decide whether it is mirrored. If
						// either account is missing, the link is still saved locally.
						sourceAlmAccount = almAccountRepository.findById(itemLink.getSourceAlmId());
						targetAlmAccount = almAccountRepository.findById(itemLink.getTargetAlmId());
						if (PropertyValidator.isValid(sourceAlmAccount) && PropertyValidator.isValid(targetAlmAccount))
						{
							SolutionAlmSettings solutionAlmSettings = null;
							if (PropertyValidator.isValid(solutionBoard.getSolutionAlmSettings()))
							{
								// The ALM settings are chosen by the source account's id among the
								// board's solutionAlmSettings.
								solutionAlmSettings = solutionBoard.getSolutionAlmSettings().stream().filter(sas -> sas.getAlmAccountId().equals(sourceAlmAccount.getId())).findAny().orElse(null);
							}
							if (PropertyValidator.isValid(solutionAlmSettings))
							{
								if (solutionAlmSettings.getDependencyEnabled())
								{
									// Mirroring needs three things: dependencies enabled in those
									// settings, both accounts pointing at the same URL, and the
									// link's type listed in the settings' link types. If any check
									// fails, the link stays local.
									if (sourceAlmAccount.getUrl().equals(targetAlmAccount.getUrl()))
									{
										// filter by link settings
										String linkType = solutionAlmSettings.getLinkTypes().stream().filter(sas -> sas.equals(itemLink.getType())).findAny().orElse(null);
										if (linkType != null)
										{
											// For a "tfs" source, the relation is sent as {"rel":
											// link type, "url": target's TFS URL} on a new thread
											// running addRelationLinkInTFS, so the request does
											// not wait for the ALM call.
											if (sourceAlmAccount.getType().equals("tfs"))
											{	
												HashMap<String, Object> fields = new HashMap<String, Object>();
												JSONObject relationObject = new JSONObject();
												try
												{
													relationObject.put("rel", itemLink.getType());
													relationObject.put("url", targetItem.getTfsURL());
													fields.put("relation", relationObject);
													final Item safeItem = saveSourceItem;
													new Thread(new Runnable()
													{
														@Override
														public void run()
														{
															addRelationLinkInTFS(solutionBoard.getId(), safeItem, sourceAlmAccount, fields, safeTargetItem, itemLink);
														}
													}).start();
												} catch (JSONException e)
												{
													LOGGER.error(StringUtils.getTraceString(e));
												}
											} else if (sourceAlmAccount.getType().equals("jira"))
											{
												new Thread(new Runnable()
												{
													@Override
													public void run()
													{
														
													}
												}).start();
											}
										}
									
									}

								}
							}
						}
					} else
					{
						// The error reason is chosen in order: invalid link first, then a link
						// that already exists, then a target that could not be loaded.
						HashMap<String, String> error = new HashMap<>();
						error.put("sourceItem", itemLink.getSourceItemId());
						error.put("targetItem", itemLink.getTargetItemId());
						if (!linkValid)
							error.put("reason", "Invalid link");
						else if (linkArleadyExist)
							error.put("reason", "link already exist.");
						else
							error.put("reason", "Target not found");
						linkErros.add(error);
						// Removing the rejected link shifts the next one into index i, so i is
						// stepped back to visit it. Example: links [A, B, C] with B rejected at i
						// = 1 become [A, C]; i drops to 0, the loop adds 1, and C is checked at
						// index 1.
						itemLinks.remove(i);
						i--;
					}
				}
				// If every link was rejected, nothing is saved and no push is sent, yet the status
				// is still success with the errors listed.
				if (PropertyValidator.isValid(itemLinks))
				{
					// Links are saved before the items that reference them, so the items' stored
					// references point at link documents that exist.
					List<ItemLink> links = itemLinkRepository.save(itemLinks);
					itemRepository.save(saveSourceItem);
					itemRepository.save(targetItems);
					Gson g = new Gson();
					// An anonymous TypeToken subclass carries the generic list type, which Gson
					// needs to serialize ArrayList<ItemLink> element by element.
					String element = g.toJson(links, new TypeToken<ArrayList<ItemLink>>()
					{
					}.getType());
					JSONObject pushJson = new JSONObject();
					try
					{
						// metaMap must be a JSON object string. The saved links are added under
						// "itemLinks", and the whole object is sent as a string inside the push. A
						// malformed metaMap is logged and skips the push, after the saves have
						// already happened.
						JSONObject metaMapJson = new JSONObject(metaMap);
						JSONArray linksJSON = new JSONArray(element);
						metaMapJson.put("itemLinks", linksJSON);
						pushJson.put("type", "Links");
						pushJson.put("metaMap", metaMapJson.toString());
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e)
					{
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

				// response part
				response.put("status", "success");
				// itemLinks was trimmed in place, so both the response and the caller's list hold
				// only the accepted links.
				response.put("itemLinks", itemLinks);
				response.put("linkErrors", linkErros);
				response.put("sourceItem", saveSourceItem);
			} else
			{
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "No link to save.");
			}

		} else
		{
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid source item.");
		}
		return response;
	}

	/**
	 * Saves every link in item.getItemLinks() and appends each to the stored source item's
	 * itemLinks. When configured, each link is also mirrored in the ALM on a background thread. A
	 * link with a sessionBoardId follows its board's session settings (dependency flag and link
	 * types); other links follow the solution board's ALM settings for the source account. The
	 * source item is saved once after all links, and a "Links" push carries the saved links and
	 * the item, serialized with PushInclusionStrategy.
	 */
	@Override
	public HashMap<String, Object> createItemLinks1(Item item, SolutionBoard solutionBoard, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();

		Item unsafeSourceItem = null;
		if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getId()))
			unsafeSourceItem=itemRepository.findById(item.getId());
		ArrayList<ItemLink> itemLinks = new ArrayList<ItemLink>();
		if (PropertyValidator.isValid(item.getItemLinks()))
		{
			for (int i = 0; i < item.getItemLinks().size(); i++)
			{
				ItemLink itemLink = item.getItemLinks().get(i);
				// Each link is saved first, so the entity with its assigned id is what the item
				// references and what the threads receive.
				itemLink = itemLinkRepository.save(itemLink);
				itemLinks.add(itemLink);
				if (unsafeSourceItem.getItemLinks() == null)
					unsafeSourceItem.setItemLinks(new ArrayList<>());
				unsafeSourceItem.getItemLinks().add(itemLink);

				// The target is the feature named by targetFeatureId when that is set, otherwise
				// the item named by targetItemId.
				Item targetItem = itemRepository.findById(itemLink.getTargetFeatureId() != null ? itemLink.getTargetFeatureId() : itemLink.getTargetItemId());
				if (PropertyValidator.isValid(itemLink.getSessionBoardId())){
					SessionBoard sessionBoard = sessionBoardRepository.findById(itemLink.getSessionBoardId());
					// On the session path, the checks are the session's jiraDependencyEnabled flag
					// and its jiraLinkTypes. Unlike the solution path, the two accounts' URLs are
					// not compared.
					if (sessionBoard.getSession().getJiraDependencyEnabled())
					{
						final AlmAccount sourceAlmAccount = almAccountRepository.findById(itemLink.getSourceAlmId());
						final AlmAccount targetAlmAccount = almAccountRepository.findById(itemLink.getTargetAlmId());
						// Copies into effectively final locals let the lambdas and Runnables below
						// capture this iteration's values.
						ItemLink itemLinkFinal = itemLink;
						if (PropertyValidator.isValid(sourceAlmAccount) && PropertyValidator.isValid(targetAlmAccount))
						{
							String linkType = sessionBoard.getSession().getJiraLinkTypes().stream().filter(sas -> sas.equals(itemLinkFinal.getType())).findAny().orElse(null);
							if (linkType != null)
							{
								if (sourceAlmAccount.getType().equals("tfs"))
								{
									HashMap<String, Object> fields = new HashMap<String, Object>();
									JSONObject relationObject = new JSONObject();
									try
									{
										relationObject.put("rel", itemLink.getType());
										relationObject.put("url", targetItem.getTfsURL());
										fields.put("relation", relationObject);
										Item safeItem = unsafeSourceItem;
										ItemLink safeItemLink = itemLink;
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												addRelationLinkInTFS(solutionBoard.getId(), safeItem, sourceAlmAccount, fields, targetItem, safeItemLink);
											}
										}).start();
									} catch (JSONException e)
									{
										LOGGER.error(StringUtils.getTraceString(e));
									}
								} else if (sourceAlmAccount.getType().equals("jira"))
								{
									Item safeTargetItem = targetItem;
									Item safeItem = unsafeSourceItem;
									ItemLink safeItemLink = itemLink;
									new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											// Passing null link types makes addIssueLinkInJira
											// take the link types from the source item's session
											// when the item has a session board.
											addIssueLinkInJira(solutionBoard.getId(), safeItemLink, safeItem, safeTargetItem, safeItemLink.getType(), sourceAlmAccount, null, "");
										}
									}).start();
								}
							}

						}
					}
				}else {					
					final AlmAccount sourceAlmAccount=almAccountRepository.findById(itemLink.getSourceAlmId());
					final AlmAccount targetAlmAccount=almAccountRepository.findById(itemLink.getTargetAlmId());
					if(PropertyValidator.isValid(sourceAlmAccount) && PropertyValidator.isValid(targetAlmAccount)) {
						SolutionAlmSettings solutionAlmSettings=null;
						if (PropertyValidator.isValid(solutionBoard.getSolutionAlmSettings())) {
							// Without a session board, the same checks as in createItemLinks
							// apply: settings for the source account, dependencies enabled, the
							// same URL on both accounts and a listed link type.
							solutionAlmSettings = solutionBoard.getSolutionAlmSettings().stream().filter(sas -> sas.getAlmAccountId().equals(sourceAlmAccount.getId())).findAny().orElse(null);
						} 
						if(PropertyValidator.isValid(solutionAlmSettings)) {
							if(solutionAlmSettings.getDependencyEnabled()) {
												
							if(sourceAlmAccount.getUrl().equals(targetAlmAccount.getUrl())) {
											// filter by link settings
										ItemLink itemLinkFinal = itemLink;
										String linkType = solutionAlmSettings.getLinkTypes().stream().filter(sas -> sas.equals(itemLinkFinal.getType())).findAny().orElse(null);
										if (linkType != null)
										{
												if(sourceAlmAccount.getType().equals("tfs")) {
													HashMap<String, Object> fields = new HashMap<String, Object>();
													JSONObject relationObject = new JSONObject();
													try
													{
														relationObject.put("rel", itemLink.getType());
														relationObject.put("url", targetItem.getTfsURL());
														fields.put("relation", relationObject);
														final Item safeItem = unsafeSourceItem;
														final ItemLink safeItemLink = itemLink;
														new Thread(new Runnable()
														{
															@Override
															public void run()
															{
																addRelationLinkInTFS(solutionBoard.getId(), safeItem, sourceAlmAccount, fields, targetItem, safeItemLink);
															}
														}).start();
													} catch (JSONException e)
													{
														LOGGER.error(StringUtils.getTraceString(e));
													}
												} else if(sourceAlmAccount.getType().equals("jira")) {
													final Item safeTargetItem=targetItem;
													final Item safeItem = unsafeSourceItem;
													final ItemLink safeItemLink = itemLink;
													final SolutionAlmSettings safeSolutionAlmSettings = solutionAlmSettings;
													new Thread(new Runnable()
													{
														@Override
														public void run()
														{
															// Here the solution settings' link types are passed
															// on; addIssueLinkInJira uses them when the source
															// item has no session board.
															addIssueLinkInJira(solutionBoard.getId(), safeItemLink, safeItem, safeTargetItem, safeItemLink.getType(), sourceAlmAccount, safeSolutionAlmSettings.getLinkTypes(), "");
														}
													}).start();
												}
											}
									
									}
							}
						}
					}
				}
			}
		}

		// One save after the loop writes every appended link on the source item.
		unsafeSourceItem = itemRepository.save(unsafeSourceItem);
		response.put("item", unsafeSourceItem);
		response.put("links", itemLinks);
		
		// The push is sent only when at least one link was saved.
		if(PropertyValidator.isValid(itemLinks)) {
			Gson g = new Gson();
			// Two serializers are used: plain Gson for the links, and one with
			// PushInclusionStrategy for the item, which limits the item fields that go into the
			// push.
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
            
			String itemLinksStr = g.toJson(itemLinks, new TypeToken<ArrayList<ItemLink>>()
			{
			}.getType());
			
			 String itemStr = gsonExclusive.toJson(unsafeSourceItem, new TypeToken<Item>()
			{
			}.getType());
			
			
			JSONObject pushJson = new JSONObject();
			try
			{
				JSONObject metaMapJson = new JSONObject(metaMap);
				// itemStr is parsed back into a JSONObject so it nests in metaMap as an object
				// rather than as a quoted string.
				JSONObject itemJson = new JSONObject(itemStr);
				JSONArray linksJSON = new JSONArray(itemLinksStr);
				metaMapJson.put("itemLinks", linksJSON);
				metaMapJson.put("item", itemJson);
				pushJson.put("type", "Links");
				pushJson.put("metaMap", metaMapJson.toString());
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e)
			{
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		return response;
	}

	/**
	 * Deletes solution-level links and detaches them from both ends. For each link, the target and
	 * source items are loaded once (cached by id), and the link is removed by id from the target's
	 * solutionTargetItemLinks and the source's solutionSourceItemLinks; emptied lists are set to
	 * null. All given links are then deleted, the changed items saved, and metaMap pushed
	 * unchanged as a "Links" message.
	 */
	@Override
	public HashMap<String, Object> deleteItemLinks(ArrayList<ItemLink> itemLinks, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (PropertyValidator.isValid(itemLinks))
		{
			ArrayList<Item> targetItems = new ArrayList<Item>();
			HashMap<String, Item> targetItemMap = new HashMap<String, Item>();
			ArrayList<Item> sourceItems = new ArrayList<Item>();
			HashMap<String, Item> sourceItemMap = new HashMap<String, Item>();
			for (int i = 0; i < itemLinks.size(); i++)
			{
				ItemLink itemLink = itemLinks.get(i);
				Item targetItem = targetItemMap.get(itemLink.getTargetItemId());
				if (targetItem == null)
				{
					targetItem = itemRepository.findById(itemLink.getTargetItemId());
					if (PropertyValidator.isValid(targetItem))
					{
						targetItemMap.put(targetItem.getId(), targetItem);
						targetItems.add(targetItem);
					}
				}
				Item sourceItem = sourceItemMap.get(itemLink.getSourceItemId());
				if (sourceItem == null)
				{
					sourceItem = itemRepository.findById(itemLink.getSourceItemId());
					if (PropertyValidator.isValid(sourceItem))
					{
						sourceItemMap.put(sourceItem.getId(), sourceItem);
						sourceItems.add(sourceItem);
					}
				}
				if (PropertyValidator.isValid(targetItem))
				{
					ArrayList<ItemLink> links = targetItem.getSolutionTargetItemLinks();
					if (PropertyValidator.isValid(links))
					{
						// IntStream finds the first index whose link has the same id, or -1.
						// Example: ids [L1, L2, L3] searched for L2 give 1, and remove(int) drops
						// that slot.
						int linkIndex = IntStream.range(0, links.size()).filter(ind -> itemLink.getId().equals(links.get(ind).getId())).findFirst().orElse(-1);
						if (linkIndex > -1)
							links.remove(linkIndex);
						// An emptied list is replaced by null, so the stored item carries no empty
						// array.
						if (links.isEmpty())
							targetItem.setSolutionTargetItemLinks(null);
					}
				}
				if (PropertyValidator.isValid(sourceItem))
				{
					ArrayList<ItemLink> links = sourceItem.getSolutionSourceItemLinks();
					if (PropertyValidator.isValid(links))
					{
						int linkIndex = IntStream.range(0, links.size()).filter(ind -> itemLink.getId().equals(links.get(ind).getId())).findFirst().orElse(-1);
						if (linkIndex > -1)
							links.remove(linkIndex);
						if (links.isEmpty())
							sourceItem.setSolutionSourceItemLinks(null);
					}
				}
			}

			// Every given link is deleted, including ones found on neither item.
			itemLinkRepository.delete(itemLinks);
			if (PropertyValidator.isValid(sourceItems))
				itemRepository.save(sourceItems);
			if (PropertyValidator.isValid(targetItems))
				itemRepository.save(targetItems);

			// response part
			response.put("status", "success");
			response.put("itemLinks", itemLinks);
			// push
			JSONObject pushJson = new JSONObject();
			try
			{
				pushJson.put("type", "Links");
				// metaMap is placed as given, as a string, with no link data added.
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e)
			{
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} else
		{
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "No link to delete.");
		}

		return response;
	}

	/**
	 * Runs the same steps as deleteItemLinks: detach each link from its cached source and target
	 * items, delete the links, save the items and push metaMap.
	 */
	public HashMap<String, Object> deleteItemLinks1(ArrayList<ItemLink> itemLinks, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (PropertyValidator.isValid(itemLinks))
		{
			ArrayList<Item> targetItems = new ArrayList<Item>();
			HashMap<String, Item> targetItemMap = new HashMap<String, Item>();
			ArrayList<Item> sourceItems = new ArrayList<Item>();
			HashMap<String, Item> sourceItemMap = new HashMap<String, Item>();
			for (int i = 0; i < itemLinks.size(); i++)
			{
				ItemLink itemLink = itemLinks.get(i);
				Item targetItem = targetItemMap.get(itemLink.getTargetItemId());
				if (targetItem == null)
				{
					targetItem = itemRepository.findById(itemLink.getTargetItemId());
					if (PropertyValidator.isValid(targetItem))
					{
						targetItemMap.put(targetItem.getId(), targetItem);
						targetItems.add(targetItem);
					}
				}
				Item sourceItem = sourceItemMap.get(itemLink.getSourceItemId());
				if (sourceItem == null)
				{
					sourceItem = itemRepository.findById(itemLink.getSourceItemId());
					if (PropertyValidator.isValid(sourceItem))
					{
						sourceItemMap.put(sourceItem.getId(), sourceItem);
						sourceItems.add(sourceItem);
					}
				}
				if (PropertyValidator.isValid(targetItem))
				{
					ArrayList<ItemLink> links = targetItem.getSolutionTargetItemLinks();
					if (PropertyValidator.isValid(links))
					{
						int linkIndex = IntStream.range(0, links.size()).filter(ind -> itemLink.getId().equals(links.get(ind).getId())).findFirst().orElse(-1);
						if (linkIndex > -1)
							links.remove(linkIndex);
						if (links.isEmpty())
							targetItem.setSolutionTargetItemLinks(null);
					}
				}
				if (PropertyValidator.isValid(sourceItem))
				{
					ArrayList<ItemLink> links = sourceItem.getSolutionSourceItemLinks();
					if (PropertyValidator.isValid(links))
					{
						int linkIndex = IntStream.range(0, links.size()).filter(ind -> itemLink.getId().equals(links.get(ind).getId())).findFirst().orElse(-1);
						if (linkIndex > -1)
							links.remove(linkIndex);
						if (links.isEmpty())
							sourceItem.setSolutionSourceItemLinks(null);
					}
				}
			}

			itemLinkRepository.delete(itemLinks);
			if (PropertyValidator.isValid(sourceItems))
				itemRepository.save(sourceItems);
			if (PropertyValidator.isValid(targetItems))
				itemRepository.save(targetItems);

			// response part
			response.put("status", "success");
			response.put("itemLinks", itemLinks);
			// push
			JSONObject pushJson = new JSONObject();
			try
			{
				pushJson.put("type", "Links");
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e)
			{
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} else
		{
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "No link to delete.");
		}

		return response;
	}

	/**
	 * Removes one ALM dependency, found by linkId in item.getJiraDependencies(), from the item and
	 * from storage, then removes its reverse twin (source and target swapped) from the other item.
	 * almSyncService then gets the removed link for its own cleanup. Next, depending on the type
	 * of the account almId, the TFS relation or the Jira issue link is removed on a background
	 * thread. A push goes out only when metaMap is non-empty.
	 */
	@Override
	public HashMap<String, Object> deleteAlmLink1(Item item, String linkId, String solutionId, String almId, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		// Without an item or a dependency list, the method returns an empty map with no status
		// key; a linkId not in the list gives the same empty map.
		if (!PropertyValidator.isValid(item) || item.getJiraDependencies()==null)
			return response;
		int index = -1;
		for (int i = 0; i < item.getJiraDependencies().size(); i++)
		{
			ItemJiraDependency link = item.getJiraDependencies().get(i);
			// Null entries are skipped, and the first dependency with the given id wins.
			if (PropertyValidator.isValid(link) && link.getId().equals(linkId))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			ItemJiraDependency link = item.getJiraDependencies().get(index);
			// The item is saved before the dependency document is deleted, so the item's reference
			// is gone first.
			item.getJiraDependencies().remove(index);
			item = itemRepository.save(item);
			itemJiraDependencyRepository.delete(link);
			// response part
			response.put("status", "success");
			response.put("item", item);
			response.put("linkId", linkId);
			Item reverseItem = null;
			ItemJiraDependency reverseDependency=null;
			// Reverse item dependency
			if (PropertyValidator.isValid(link.getSourceItemId()) && PropertyValidator.isValid(link.getTargetItemId()))
			{ 
				// The reverse dependency is found by swapping the source and target item ids. This
				// matches the pair of records addRelationLinkInTFS stores, one per direction.
				reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(link.getTargetItemId(), link.getSourceItemId());			
				if (PropertyValidator.isValid(reverseDependency))
				{
					reverseItem = itemRepository.findById(reverseDependency.getSourceItemId());
					itemJiraDependencyRepository.delete(reverseDependency);
					response.put("reverseLinkId", reverseDependency.getId());
					if(PropertyValidator.isValid(reverseItem))
					{
						reverseItem.getJiraDependencies().remove(reverseDependency);
						itemRepository.save(reverseItem);
						response.put("reverseItem", reverseItem);						
					}
				}
			}
			// almSyncService receives the removed link and the saved item before the ALM call is
			// started.
			almSyncService.deleteKendisAndAlmLink(link, item, null);
			AlmAccount almAccount = almAccountRepository.findById(almId);
			
			// The account type decides the ALM call: "tfs" removes the relation, and any other
			// type deletes the Jira issue link by the dependency's stored ALM id.
			if (almAccount.getType().equals("tfs")){
				// The TFS ids come from the TFS issue snapshots stored on the dependency, so those
				// must be present for a "tfs" account.
				String	sourceTfsId=link.getSourceTFSItem().getTfsId();
				String	targetTfsId=link.getTargetTFSItem().getTfsId();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							tfSservice.removeRelationInTFS(sourceTfsId, targetTfsId, almAccount);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
						
					}
				}).start();
			}else {
				if (PropertyValidator.isValid(link)) {					
					// The logged-in user and the ids are read on the request thread and captured
					// as finals, so the background call receives them without reading the user
					// context itself.
					final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
					final String jiraIssueLinkId=link.getJiraDependencyId();
					final String almAccountId=almAccount.getId();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{				
							almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId, loggedInUser);
						}
					}).start();
				}
			}
			
			// push
			if (PropertyValidator.isValid(metaMap))
			{
				// The push data lists the item and link id, plus the reverse item and reverse link
				// id when both were found. It is serialized with PushInclusionStrategy into the
				// "data" string.
				JSONObject pushJson = new JSONObject();
				try
				{
					pushJson.put("type", "Links");
					Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
					HashMap<String, Object> pushData = new HashMap<String, Object>();
					pushData.put("item", item);
					pushData.put("linkId", link.getId());
					if(PropertyValidator.isValid(reverseItem) && PropertyValidator.isValid(reverseDependency)) {
						pushData.put("reverseItem", reverseItem);
						pushData.put("reverseLinkId", reverseDependency.getId());
					}					
					
					String itemStr = gsonExclusive.toJson(pushData);
					pushJson.put("data", itemStr);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Removes a solution-level dependency, found by linkId in item.getSolutionAlmDependencies(),
	 * from the item and from storage. Its reverse twin within solutionId is then deleted and
	 * detached from the other item. When the reverse item exists, the TFS relation between the two
	 * items' TFS ids is removed on a background thread. Returns failure for missing input or an
	 * unknown linkId, otherwise success with the saved item, and pushes the change when metaMap is
	 * non-empty.
	 */
	@Override
	public HashMap<String, Object> deleteAlmLink(Item item, String linkId, String solutionId, String almId, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (!PropertyValidator.isValid(item) || !PropertyValidator.isValid(item.getSolutionAlmDependencies()))
		{
			// Missing input gives failure with a reason but no statusCode.
			response.put("status", "failure");
			response.put("reason", "Invalid input");
			return response;
		}
		int index = -1;
		for (int i = 0; i < item.getSolutionAlmDependencies().size(); i++)
		{
			ItemJiraDependency link = item.getSolutionAlmDependencies().get(i);
			if (link.getId().equals(linkId))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			ItemJiraDependency link = item.getSolutionAlmDependencies().get(index);
			item.getSolutionAlmDependencies().remove(index);
			item = itemRepository.save(item);
			itemJiraDependencyRepository.delete(link);
			Item reverseItem = null;
			ItemJiraDependency reverseDependency = null;
			// Reverse item dependency
			if (PropertyValidator.isValid(link.getSourceItemId()) && PropertyValidator.isValid(link.getTargetItemId()))
			{
				// Unlike deleteAlmLink1, the reverse lookup is limited to the given solution, so a
				// twin recorded under another solution is left alone.
				reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemIdAndSolutionId(link.getTargetItemId(), link.getSourceItemId(), solutionId);
				if (PropertyValidator.isValid(reverseDependency))
				{
					reverseItem = itemRepository.findById(reverseDependency.getSourceItemId());
					response.put("reverseLinkId", reverseDependency.getId());
					itemJiraDependencyRepository.delete(reverseDependency);
					if (PropertyValidator.isValid(reverseItem))
					{
						reverseItem.getSolutionAlmDependencies().remove(reverseDependency);
						itemRepository.save(reverseItem);
						response.put("reverseItem", reverseItem);
					}
					// The TFS removal uses the two items' own TFS ids and runs only when the
					// reverse item exists.
					if (PropertyValidator.isValid(reverseItem))
					{
						AlmAccount almAccount = almAccountRepository.findById(almId);
						String	sourceTfsId=item.getTfsId();
						String	targetTfsId=reverseItem.getTfsId();
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try {
									tfSservice.removeRelationInTFS(sourceTfsId, targetTfsId, almAccount);
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}				
							}
						}).start();
					}
				}
			}
			// response part
			response.put("status", "success");
			response.put("item", item);
			response.put("linkId", linkId);
			// push
			if (PropertyValidator.isValid(metaMap))
			{
				JSONObject pushJson = new JSONObject();
				try
				{
					pushJson.put("type", "Links");
					Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
					HashMap<String, Object> pushData = new HashMap<String, Object>();
					pushData.put("item", item);
					pushData.put("linkId", link.getId());
					if (PropertyValidator.isValid(reverseItem) && PropertyValidator.isValid(reverseDependency))
					{
						pushData.put("reverseItem", reverseItem);
						pushData.put("reverseLinkId", reverseDependency.getId());
					}

					String itemStr = gsonExclusive.toJson(pushData);
					pushJson.put("data", itemStr);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		} else
		{
			response.put("status", "failure");
			response.put("reason", "Dependency does't exist");
			return response;
		}
		return response;
	}

	/**
	 * Saves only the first link in itemLinks. sessionBoardId and itemId play no part in the save
	 * and only travel in the push data. An empty list gives the "No link to save." failure.
	 */
	@Override
	public HashMap<String, Object> updateItemLink(String sessionBoardId, String itemId, ArrayList<ItemLink> itemLinks, String metaMap)
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (PropertyValidator.isValid(itemLinks))
		{
			ItemLink itemLink = itemLinks.get(0);
			itemLinkRepository.save(itemLink);

			// response part
			response.put("status", "success");
			response.put("link", itemLink);
			// push
			JSONObject pushJson = new JSONObject();
			try
			{
				pushJson.put("type", "Links");
				Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("sessionBoardId", sessionBoardId);
				pushData.put("itemId", itemId);
				pushData.put("link", itemLink);
				String itemStr = gsonExclusive.toJson(pushData);
				pushJson.put("data", itemStr);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e)
			{
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} else
		{
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "No link to save.");
		}

		return response;
	}

	/**
	 * Links TFS projects to the solution through tfSservice and builds a workflow for each
	 * returned project. Each project gets a saved WorkFlow record, one WorkFlowItemType per type
	 * in its item-types JSON, and one Status per state of each type. States come with the type
	 * when present, otherwise from a separate lookup per type. Statuses are saved in one batch per
	 * project and attached to the workflow, and the enriched projects are returned under
	 * "tfsProjects".
	 */
	@Override
	public HashMap<String, Object> linkTFSProjectWithSolution(String solutionId, String tfsProjectId, String almAccountId, String metaMap, final String requestId)  
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		AlmAccount almAccount = almAccountRepository.findById(almAccountId);
		List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSolution(tfsProjectId, solutionId, almAccount, null);
		// An empty or null result skips all workflow building and is returned as is.
		if (PropertyValidator.isValid(tfsProjects))
		{
			for (int i = 0; i < tfsProjects.size(); i++)
			{
				TFSProject project = tfsProjects.get(i);
				WorkFlow workFlow = new WorkFlow();
				// The workflow title is the project name with a fixed prefix; for example, project
				// "Alpha" gives "workflow-Alpha".
				workFlow.setTitle("workflow-" + project.getName());
				workFlow.setSolutionId(solutionId);
				workFlow.setTfsProject(project.getName());
				workFlow.setTfsProjectId(project.getTfsId());
				// The workflow is saved first so its id exists for the status references built
				// below.
				workFlow = workFlowRepository.save(workFlow);
				project.setWorkFlow(workFlow);

				ArrayList<Status> statuses = new ArrayList<>();
				ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>();
				String itemTypeStr = project.getItemTypesStr();
				if (PropertyValidator.isValid(itemTypeStr))
				{
					try
					{
						// itemTypesStr is a JSON object whose "value" array lists the item types,
						// each with name, referenceName, isDisabled, transitions and possibly
						// states.
						JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
						JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
						for (int j = 0; j < typesArrayJSON.length(); j++)
						{
							JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
							JSONArray statesArrayJSON = null;
							if (!typeJSON.isNull("states"))
							{
								statesArrayJSON = typeJSON.getJSONArray("states");
							} else
							{
								// When a type carries no states, they are fetched for that type
								// name and read from the response's "value" array.
								String responseStatesStr = tfsUtils.getItemTypeStates(project.getTfsId(), typeJSON.getString("name"), almAccount);
								JSONObject statesJSON = new JSONObject(responseStatesStr);
								statesArrayJSON = statesJSON.getJSONArray("value");
							}
							JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
							// Transitions are converted to a DBObject so they are stored as a
							// nested document without a typed model.
							DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());
							WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));
							itemType.setSolutionId(solutionId);
							itemType.setTfsProject(project.getName());
							itemType.setTfsProjectId(project.getTfsId());
							// getBoolean and getString throw if the key is missing, which ends
							// parsing for this project. Item types already saved stay, and the
							// statuses built so far are still saved below.
							itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
							itemType.setTransitions(trasitionsDBObject);
							itemType = workFlowItemTypeRepository.save(itemType);
							itemTypes.add(itemType);
							for (int k = 0; k < statesArrayJSON.length(); k++)
							{
								JSONObject stateJSON = statesArrayJSON.getJSONObject(k);
								Status status = new Status();
								status.setTfsProject(project.getName());
								status.setTfsProjectId(project.getTfsId());
								status.setWorkFlowItemType(itemType);
								status.setItemType(itemType.getTitle());
								status.setTitle(stateJSON.getString("name"));
								status.setColor(stateJSON.getString("color"));
								// TFS state categories are mapped to the board's categories; for
								// example, "Resolved" becomes "Done" and any unlisted category
								// becomes "Misc".
								status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
								status.setSolutionId(solutionId);
								statuses.add(status);
								// Each status points at its workflow through an object holding
								// only the id, not the full saved WorkFlow.
								WorkFlow wf = new WorkFlow();
								wf.setId(workFlow.getId());
								status.setWorkFlow(wf);
							}
						}
					} catch (JSONException e)
					{
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				project.setItemTypes(itemTypes);
				// Statuses are saved in one batch and the saved list replaces the workflow's
				// statuses. With no statuses, the workflow keeps whatever it had.
				if (!statuses.isEmpty())
				{
					workFlow.setStatuses(statusRepository.save(statuses));
				}
			}
		}
		responseJson.put("tfsProjects", tfsProjects);
		return responseJson;
	}

	/**
	 * Rebuilds a linked TFS project's workflow, then fetches its epics again. The old workflow,
	 * item types and statuses are looked up first, and the project is relinked through tfSservice.
	 * Only when the relink returns projects are the old records deleted and new ones built, in the
	 * same way as linkTFSProjectWithSolution. After that, the solution's EPIC items of this
	 * project that have a TFS id are grouped by the user who fetched them, and each group's TFS
	 * ids are fetched again. Any exception gives a generic failure.
	 */
	@Override
	public HashMap<String, Object> resyncTFSProject(String projectId, String solutionId, String metaMap, final String requestId)
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TFSProject projectToBeResync = tfsProjectRepository.findOne(projectId);

		// find existing records

		if (!PropertyValidator.isValid(projectToBeResync))
		{
			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid project id");
			responseJson.put("code", "0");
			return responseJson;
		}
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		// The old records are read before relinking so they can be removed once the relink has
		// succeeded.
		WorkFlow workflowToBeDeleted = workFlowRepository.findBySolutionIdAndTfsProjectId(solutionId, projectToBeResync.getTfsId());
		List<WorkFlowItemType> workflowItemTypesToBeDeleted = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(solutionId, projectToBeResync.getTfsId());
		List<Status> statusesToBeDeleted = statusRepository.findByWorkFlow(workflowToBeDeleted);
		try
		{
			List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSolution(projectToBeResync.getTfsId(), solutionId, projectToBeResync.getAlmAccount(), projectToBeResync);
			// Deletion waits for a non-empty relink result, so a relink that returns nothing
			// leaves the old workflow in place and reports "Project not found.".
			if (PropertyValidator.isValid(tfsProjects))
			{
				// work flow
				workFlowRepository.delete(workflowToBeDeleted);
				workFlowItemTypeRepository.delete(workflowItemTypesToBeDeleted);
				statusRepository.delete(statusesToBeDeleted);

				// Only the first returned project is rebuilt.
				TFSProject tfsProject = tfsProjects.get(0);

				if (PropertyValidator.isValid(tfsProject))
				{
					// project exists, add it back
					WorkFlow workFlow = new WorkFlow();
					workFlow.setTitle("workflow-" + tfsProject.getName());
					workFlow.setSolutionId(solutionId);
					workFlow.setTfsProject(tfsProject.getName());
					workFlow.setTfsProjectId(tfsProject.getTfsId());
					workFlow = workFlowRepository.save(workFlow);
					tfsProject.setWorkFlow(workFlow);

					ArrayList<Status> statuses = new ArrayList<>();
					ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>();
					String itemTypeStr = tfsProject.getItemTypesStr();
					if (PropertyValidator.isValid(itemTypeStr))
					{
						try
						{
							JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
							JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
							for (int j = 0; j < typesArrayJSON.length(); j++)
							{
								JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
								JSONArray statesArrayJSON = null;
								if (!typeJSON.isNull("states"))
								{
									statesArrayJSON = typeJSON.getJSONArray("states");
								} else
								{
									// States are fetched with the ALM account stored on the
									// project being resynced.
									String responseStatesStr = tfsUtils.getItemTypeStates(tfsProject.getTfsId(), typeJSON.getString("name"), projectToBeResync.getAlmAccount());
									JSONObject statesJSON = new JSONObject(responseStatesStr);
									statesArrayJSON = statesJSON.getJSONArray("value");
								}
								JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
								DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());
								WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));
								itemType.setSolutionId(solutionId);
								itemType.setTfsProject(tfsProject.getName());
								itemType.setTfsProjectId(tfsProject.getTfsId());
								itemType.setTransitions(trasitionsDBObject);
								itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
								itemType = workFlowItemTypeRepository.save(itemType);
								itemTypes.add(itemType);
								for (int k = 0; k < statesArrayJSON.length(); k++)
								{
									JSONObject stateJSON = statesArrayJSON.getJSONObject(k);
									Status status = new Status();
									status.setTfsProject(tfsProject.getName());
									status.setTfsProjectId(tfsProject.getTfsId());
									status.setWorkFlowItemType(itemType);
									status.setItemType(itemType.getTitle());
									status.setTitle(stateJSON.getString("name"));
									status.setColor(stateJSON.getString("color"));
									status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
									status.setSolutionId(solutionId);
									statuses.add(status);
									WorkFlow wf = new WorkFlow();
									wf.setId(workFlow.getId());
									status.setWorkFlow(wf);
								}
							}
						} catch (JSONException e)
						{
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
					tfsProject.setItemTypes(itemTypes);
					if (!statuses.isEmpty())
					{
						workFlow.setStatuses(statusRepository.save(statuses));
					}

				}

				// now resync project's items
				List<Item> items = itemRepository.findBySolutionBoardIdAndTypeAndTfsProjectIdAndTfsIdIsNotNull(solutionId, Item.EPIC.toString(), tfsProject.getTfsId());

				// tfsIdsGroupByUser maps a fetching user's id to the TFS ids that user fetched,
				// and usersMap keeps the User for each key. Example: epics E1 and E2 fetched by U1
				// and E3 fetched by nobody give {U1: [E1, E2], null: [E3]}.
				Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>();
				Map<String, User> usersMap = new HashMap<>();
				if (PropertyValidator.isValid(items))
				{
					items.forEach(item -> {
						if (PropertyValidator.isValid(item.getFetchedBy()))
						{
							if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId()))
							{
								tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
								usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
							}
							tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
						} else
						{
							// HashMap accepts a null key, so items with no fetchedBy user share
							// one group under null.
							if (!tfsIdsGroupByUser.containsKey(null))
							{
								tfsIdsGroupByUser.put(null, new ArrayList<>());
								usersMap.put(null, null);
							}
							tfsIdsGroupByUser.get(null).add(item.getTfsId());
						}
					});

					AlmAccount almAccount = tfsProject.getAlmAccount();
					ArrayList<Item> allEpics = new ArrayList<>();
					ArrayList<Item> allNewFeatures = new ArrayList<>();
					ArrayList<Item> allUpdatedFeatures = new ArrayList<>();
					ArrayList<EpicFeature> appEpicFeatureMap = new ArrayList<>();
					for (String userId : tfsIdsGroupByUser.keySet())
					{
						List<String> tfsIdsByUser = tfsIdsGroupByUser.get(userId);

						User fetchByUser = usersMap.get(userId);
						if (PropertyValidator.isValid(fetchByUser))
						{
							AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, almAccount);
							if (PropertyValidator.isValid(taggedAlmAccount))
								almAccount = taggedAlmAccount;
						}

						// Each group is fetched in one call with the project's ALM account, and
						// the returned epics, new and updated features and epic-feature pairs are
						// gathered across groups.
						HashMap<String, Object> result = tfSservice.fetchTFSEpicItems(tfsIdsByUser, null, solutionBoard, null, tfsProject.getAlmAccount(), requestId, true);
						ArrayList<Item> epics = (ArrayList<Item>) result.get("epics");
						ArrayList<Item> newFeatures = (ArrayList<Item>) result.get("newFeatures");
						ArrayList<Item> updatedFeatures = (ArrayList<Item>) result.get("updatedFeatures");
						ArrayList<EpicFeature> epicFeatureMap = (ArrayList<EpicFeature>) result.get("epicFeatureMap");

						if (PropertyValidator.isValid(epics))
							allEpics.addAll(epics);

						if (PropertyValidator.isValid(newFeatures))
							allNewFeatures.addAll(newFeatures);

						if (PropertyValidator.isValid(updatedFeatures))
							allUpdatedFeatures.addAll(updatedFeatures);

						if (PropertyValidator.isValid(epicFeatureMap))
							appEpicFeatureMap.addAll(epicFeatureMap);

					}

				}

				responseJson.put("status", "success");
				responseJson.put("tfsProject", tfsProject);

			} else
			{
				responseJson.put("status", "failure");
				responseJson.put("reason", "Project not found.");
			}

		} catch (Exception ex)
		{
			responseJson.put("status", "failure");
			responseJson.put("reason", "Unknown error occures.");
		}

		return responseJson;
	}

	/**
	 * A link can be saved only when both session ids, both item ids, the status and the type are
	 * present, and its level equals ItemLink.Level.Solution as text. Any other level, or a missing
	 * one, fails.
	 */
	boolean validateItemLinkForSave(ItemLink link)
	{
		return PropertyValidator.isValid(link.getSourceSessionId()) && PropertyValidator.isValid(link.getTargetSessionId()) && PropertyValidator.isValid(link.getSourceItemId())
				&& PropertyValidator.isValid(link.getTargetItemId()) && PropertyValidator.isValid(link.getStatus()) && PropertyValidator.isValid(link.getType())
				&& PropertyValidator.isValid(link.getLevel()) && link.getLevel().equals(ItemLink.Level.Solution.toString());
	}

	/**
	 * Reports a duplicate in either direction within the same solution. It first looks among the
	 * source's solution source links for one pointing at the target, then among the target's for
	 * one pointing back at the source. Example: with A→B stored for solution S, a new B→A in S
	 * counts as existing, while B→A in solution T does not. The source's list must be non-null,
	 * which createItemLinks ensures before calling.
	 */
	boolean isLinkAlreadyExist(ItemLink itemLink, Item sourceItem, Item targetItem)
	{
		boolean linkArleadyExist = false;
		for (ItemLink link : sourceItem.getSolutionSourceItemLinks())
		{
			if (link.getSolutionId().equals(itemLink.getSolutionId()) && link.getTargetItemId().equals(targetItem.getId()))
			{
				linkArleadyExist = true;
				break;
			}
		}
		if (!linkArleadyExist)
		{
			if (PropertyValidator.isValid(targetItem.getSolutionSourceItemLinks()))
			{
				for (ItemLink link : targetItem.getSolutionSourceItemLinks())
				{
					if (link.getSolutionId().equals(itemLink.getSolutionId()) && link.getTargetItemId().equals(sourceItem.getId()))
					{
						linkArleadyExist = true;
						break;
					}
				}
			}
		}
		return linkArleadyExist;
	}
	
	/**
	 * Builds the field configuration used to render custom values. It holds four fixed fields
	 * (reporter and assignee as objects, updated and created as strings) plus the session's
	 * feature and user-story additional fields. Each additional field is stamped with the
	 * session's client time zone, which changes the session's own field objects. If the session
	 * has no feature additional fields, the result is empty even when user-story fields exist.
	 */
	private Collection<ItemJiraFieldMap> getItemJiraFieldMap(SessionBoard sessionBoard)
	{
		Collection<ItemJiraFieldMap> configFields = new ArrayList<>();
		if (PropertyValidator.isValid(sessionBoard.getSession().getAdditionalFieldsValuesFeature()))
		{
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.created.name(), null, "string"));
			Collection<ItemJiraFieldMap> additionalFields = null;
			additionalFields = sessionBoard.getSession().getAdditionalFieldsValuesFeature();
			if (PropertyValidator.isValid(additionalFields))
			{
				for (ItemJiraFieldMap field : additionalFields)
				{
					field.setClientTimeZone(sessionBoard.getSession().getClientTimeZone());
					configFields.add(field);
				}
			}
			additionalFields = sessionBoard.getSession().getAdditionalFieldsValuesUserStory();
			if (PropertyValidator.isValid(additionalFields))
			{
				for (ItemJiraFieldMap field : additionalFields)
				{
					field.setClientTimeZone(sessionBoard.getSession().getClientTimeZone());
					configFields.add(field);
				}
			}
		}
		return configFields;
	}

	private String tfsToKendisStatusCategory(String tfs)
	{

		if (tfs.equals("Proposed"))
		{
			return "ToDo";
		} else if (tfs.equals("In Progress") || tfs.equals("InProgress"))
		{
			return "InProgress";
		} else if (tfs.equals("Resolved"))
		{
			return "Done";
		} else if (tfs.equals("Completed"))
		{
			return "Done";
		} else
			return "Misc";
	}

	/**
	 * Copies only the id and the source-side session, item and container ids into a new ItemLink;
	 * the target fields and the type stay unset.
	 */
	private ItemLink solutionTargetItemLink(ItemLink link)
	{
		ItemLink newLink = new ItemLink();
		newLink.setId(link.getId());
		newLink.setSourceSessionId(link.getSourceSessionId());
		newLink.setSourceItemId(link.getSourceItemId());
		newLink.setSourceContainerId(link.getSourceContainerId());

		return newLink;
	}

	/**
	 * Turns one raw item document into an Item whose parent, status, links and dependencies are
	 * placeholders carrying only ids. Each id not yet in the shared duplication map is recorded on
	 * the matching output list for a later bulk load. Team containers are handled differently:
	 * each is read straight from the "teamContainer" collection and resolved against the given
	 * team and container maps. Callers pass null for almLinks or almSolLinks to leave those
	 * dependency lists empty, and null maps to skip team containers.
	 */
	private Item createItemForSolution(DBObject vo, HashMap<String, String> avoidDuplicationMapById, ArrayList<Object> allStatuses, ArrayList<String> itemLinks, ArrayList<String> almLinks,
			ArrayList<String> almSolLinks, HashMap<String, Team> teamMapById, HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById)
	{
		Item parent = null;
		DBRef parentRef = ((DBRef) vo.get("parent"));
		if (PropertyValidator.isValid(parentRef))
		{
			// The parent becomes an Item holding only the referenced id.
			parent = new Item(String.valueOf(parentRef.getId()));
		}
		// A Status is always created, so callers can read getStatus().getId() without a null
		// check; its id stays null when the document has no status reference.
		Status status = new Status();

		DBRef statusRef = ((DBRef) vo.get("status"));
		if (statusRef != null && statusRef.getId() != null)
		{
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);

			if (avoidDuplicationMapById.get(statusId) == null)
			{
				avoidDuplicationMapById.put(statusId, statusId);
				// The raw ObjectId from the reference is stored, not its string, because the later
				// $in on _id compares against ObjectIds.
				allStatuses.add(statusRef.getId());
			}
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef))
		{
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}

		// storing solution source links
		ArrayList<ItemLink> _ssitemLinks = new ArrayList<ItemLink>();
		List<DBRef> ssitemLinksRef = (List<DBRef>) vo.get("solutionSourceItemLinks");
		if (PropertyValidator.isValid(ssitemLinksRef))
		{
			ssitemLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				// Every link gets its own placeholder in this item's list, but its id is queued
				// for loading only the first time any item mentions it.
				if (avoidDuplicationMapById.get(linkId) == null)
				{
					avoidDuplicationMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_ssitemLinks.add(link);
			});
		}

		// storing item links
		ArrayList<ItemLink> _stitemLinks = new ArrayList<ItemLink>();
		List<DBRef> stitemLinksRef = (List<DBRef>) vo.get("itemLinks");
		if (PropertyValidator.isValid(stitemLinksRef))
		{
			stitemLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				if (avoidDuplicationMapById.get(linkId) == null)
				{
					avoidDuplicationMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_stitemLinks.add(link);
			});
		}

		// Alm links
		ArrayList<ItemJiraDependency> _almLinks = new ArrayList<ItemJiraDependency>();
		List<DBRef> almLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if (PropertyValidator.isValid(almLinksRef))
		{
			// When the caller passes null here, dependencies are not read and the item gets an
			// empty list.
			if (almLinks != null)
			{
				almLinksRef.forEach(linkRef -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemJiraDependency link = new ItemJiraDependency();
					link.setId(linkId);
					if (avoidDuplicationMapById.get(linkId) == null)
					{
						avoidDuplicationMapById.put(linkId, linkId);
						almLinks.add(linkId);
					}
					_almLinks.add(link);
				});
			}
		}

		// Solution Alm links
		ArrayList<ItemJiraDependency> _almSolLinks = new ArrayList<ItemJiraDependency>();
		List<DBRef> almSolLinksRef = (List<DBRef>) vo.get("solutionAlmDependencies");
		if (PropertyValidator.isValid(almSolLinksRef))
		{
			if (almSolLinks != null)
			{
				almSolLinksRef.forEach(linkRef -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemJiraDependency link = new ItemJiraDependency();
					link.setId(linkId);
					if (avoidDuplicationMapById.get(linkId) == null)
					{
						avoidDuplicationMapById.put(linkId, linkId);
						almSolLinks.add(linkId);
					}
					_almSolLinks.add(link);
				});
			}
		}

		List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
		ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();

		// Team containers are resolved only when both maps are non-empty and the document has
		// references. getSolutionData passes null maps, so its items carry none.
		if (PropertyValidator.isValid(teamMapById) && PropertyValidator.isValid(containerMapById) && PropertyValidator.isValid(teamContainersRef))
		{
			for (int i = 0; i < teamContainersRef.size(); i++)
			{
				DBRef tcRef = teamContainersRef.get(i);
				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
				// One query is run per team container reference, each returning at most the one
				// document with that _id.
				DBCursor dbCursorDomain = customRepository.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
				if (dbCursorDomain.hasNext())
				{
					DBObject tcObject=dbCursorDomain.next();
					DBRef teamRef = (DBRef) tcObject.get("team");
					DBRef containerRef = (DBRef) tcObject.get("container");
					if (teamRef != null && containerRef != null)
					{
						Team team = teamMapById.get(String.valueOf(teamRef.getId()));
						Container container = containerMapById.get(String.valueOf(containerRef.getId()));
						TeamContainer teamContainer = new TeamContainer();
						teamContainer.setId(String.valueOf(tcObject.get("_id")));
						teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
						teamContainer.setTeam(team);
						teamContainer.setContainer(container);
						// A team container is kept only when both its team and its container are
						// in the board's maps; references to teams or containers outside the board
						// are dropped.
						if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId()))
							teamContainers.add(teamContainer);
					}

				}

			}
		}
		ArrayList<JiraIssueLinkType> _jiraLinkTypes= new ArrayList<JiraIssueLinkType>();
		

		// The Item constructor takes the raw document together with the resolved pieces, and an
		// empty list for the link types.
		Item item = new Item(vo, status, issueType, parent, _ssitemLinks, _stitemLinks, _almLinks, _almSolLinks, teamContainers,_jiraLinkTypes);
		// jiraFieldByKey is copied as a plain map when present, for getPiBoardData to render.
		if(PropertyValidator.isValid(vo.get("jiraFieldByKey"))) {
			item.setJiraFieldByKey((Map<String, Object>) vo.get("jiraFieldByKey"));
		}
		return item;
	}

	/**
	 * Runs on a background thread started by the link-creation methods and adds the relation to
	 * the source item in TFS. On HTTP 200 or 201, it stores a dependency record on the source item
	 * and marks the ItemLink as synced. It then stores the mirrored record on the target item and
	 * sends two pushes. An ALM exception from the update instead flags the freshly loaded source
	 * item with the error, records an ALM error and pushes it. The return value is always null.
	 */
	private Item addRelationLinkInTFS(String solutionId, Item actionItem, AlmAccount almAccount, HashMap<String, Object> fields, Item targetItem, ItemLink itemLink)
	{
		try
		{
			TFSResponse response = tfsUtils.updateItemInTFS(actionItem.getTfsId(), fields, almAccount);
			// Only HTTP 200 or 201 lead to local records; any other code returns with nothing
			// stored.
			if (response.getStatusCode().intValue() == 200 || response.getStatusCode().intValue() == 201)
			{
				ItemJiraDependency tfsDependency = new ItemJiraDependency();
				if (PropertyValidator.isValid(actionItem.getSessionBoards()))
				{
					// The dependency takes the id of the item's first session board, when it has
					// any.
					tfsDependency.setSessionBoardId(actionItem.getSessionBoards().get(0).getId());
				}

				// Both direction records share one id made of the two TFS ids; for example, source
				// "101" and target "205" give "101-205". The same value is stored on the ItemLink
				// as its ALM link id.
				String jiraDepedencyId = actionItem.getTfsId() + "-" + targetItem.getTfsId();
				tfsDependency.setAlmId(almAccount.getId());
				tfsDependency.setSolutionId(solutionId);
				tfsDependency.setIsTFS(true);
				tfsDependency.setSourceItemId(actionItem.getId());
				tfsDependency.setTargetItemId(targetItem.getId());
				String sourceStatusTitle = null;
				if (PropertyValidator.isValid(actionItem.getStatus()))
					sourceStatusTitle = actionItem.getStatus().getTitle();
				
				String targetStatusTitle = null;
				if (PropertyValidator.isValid(targetItem.getStatus()))
					targetStatusTitle = targetItem.getStatus().getTitle();				
				
				TFSIssue tfsSourceIssue = new TFSIssue(actionItem.getTfsId(), actionItem.getTitle(), sourceStatusTitle, actionItem.getTfsURL(), actionItem.getTfsApiURL());
				
				TFSIssue tfsTargetIssue = new TFSIssue(targetItem.getTfsId(), targetItem.getTitle(), targetStatusTitle, targetItem.getTfsURL(), targetItem.getTfsApiURL());
				
				tfsDependency.setSourceTFSItem(tfsSourceIssue);
				tfsDependency.setTargetTFSItem(tfsTargetIssue);
				tfsDependency.setTfsLinkType(itemLink.getType());
				tfsDependency.setJiraDependencyId(jiraDepedencyId);
				// The saved dependency, now with its id, is what gets appended to the item's
				// jiraDependencies.
				tfsDependency =itemJiraDependencyRepository.save(tfsDependency);
				if(!PropertyValidator.isValid(actionItem.getJiraDependencies())) {
					actionItem.setJiraDependencies(new ArrayList<>());
				}
				actionItem.getJiraDependencies().add(tfsDependency);
				Item updateItem=itemRepository.save(actionItem);
				itemLink.setSyncTfs(true);
				itemLink.setAlmLinkId(jiraDepedencyId);
				itemLinkRepository.save(itemLink);
				Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				JSONObject pushJson = new JSONObject();
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("item", updateItem);
				pushData.put("link", itemLink);
				String itemStr = gsonExclusive.toJson(pushData);
				pushJson.put("data", itemStr);			
				pushJson.put("type", "Links");
				// The metaMap is built as a JSON string by concatenation and carries the event
				// name and solutionId as boardId.
				pushJson.put("metaMap", "{\"event\":\"DepedencyUpdateIdTFS\", \"boardId\":\"" + solutionId + "\"}");
				PushSender.sendMsg(pushJson.toString());
				
				
				// reverse dependency on the target item
				
				ItemJiraDependency reverseDependency = new ItemJiraDependency();
				if (PropertyValidator.isValid(targetItem.getSessionBoards()))
				{
					reverseDependency.setSessionBoardId(targetItem.getSessionBoards().get(0).getId());
				}
				reverseDependency.setIsTFS(true);
				reverseDependency.setAlmId(almAccount.getId());
				reverseDependency.setSolutionId(solutionId);
				reverseDependency.setSourceItemId(targetItem.getId());
				reverseDependency.setTargetItemId(actionItem.getId());
				reverseDependency.setSourceTFSItem(tfsTargetIssue);
				reverseDependency.setTargetTFSItem(tfsSourceIssue);
				reverseDependency.setJiraDependencyId(jiraDepedencyId);
				String linkType=itemLink.getType();
				// The reverse record gets the opposite direction of a two-part type: "X-Forward"
				// becomes "X-Reverse" and "X-Reverse" becomes "X-Forward". A type that does not
				// split into exactly two parts is copied unchanged.
				String[] parts = linkType.split("-");
				if(PropertyValidator.isValid(parts) && parts.length==2) {
				  String _linkType=parts[0]+"-";	
				  if(parts[1].equals("Forward")) {
					  _linkType+="Reverse";
				  }else if(parts[1].equals("Reverse")) {
					  _linkType+="Forward";
				  }
				  reverseDependency.setTfsLinkType(_linkType);
				}else {
					reverseDependency.setTfsLinkType(linkType);
				}				
				// The reverse record is saved and appended to the target item's jiraDependencies,
				// mirroring the source side.
				reverseDependency =itemJiraDependencyRepository.save(reverseDependency);
				if(!PropertyValidator.isValid(targetItem.getJiraDependencies())) {
					targetItem.setJiraDependencies(new ArrayList<>());
				}
				targetItem.getJiraDependencies().add(reverseDependency);
				// The saved target item is what goes into the second push.
				final Item updateTargetItem=itemRepository.save(targetItem);
				pushJson = new JSONObject();
				try
				{
					// This second push is flagged isSystem and carries both items, both dependency
					// records and the ItemLink.
					pushJson.put("isSystem", true);
					pushJson.put("type", "Links");
					gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
					 pushData = new HashMap<String, Object>();
					pushData.put("item", actionItem);
					pushData.put("link", tfsDependency);
					pushData.put("itemLink", itemLink);
					pushData.put("reverseItem", updateTargetItem);
					pushData.put("reverseLink",reverseDependency );
					
					itemStr = gsonExclusive.toJson(pushData);
					pushJson.put("data", itemStr);
					pushJson.put("metaMap", "{\"event\":\"CreateTFSDependency\", \"boardId\":\"" + solutionId + "\"}");
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}
		} catch (BradevanJiraException vje)
		{
			// On failure the item is reloaded, so only the error flag and message are written over
			// its stored state, and the in-memory item's metaMap is copied across for the push.
			// The ALM error record and the push use the item's first session board, so the item
			// must have one.
			Item freshItem = itemRepository.findById(actionItem.getId());
			freshItem.setMetaMap(actionItem.getMetaMap());
			LOGGER.warn("Failed to save TFS issue.");
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			freshItem.setErrorInAlmSync(true);
			freshItem.setAlmErrorMessage(vje.getMessage());
			itemRepository.save(freshItem);
			// The user for the ALM error record is read from the security context of the running
			// thread.
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			LOGGER.error("Updating TFS item :: FAILED.. error message saved in item.", vje);
			almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(freshItem, freshItem.getSessionBoards().get(0).getId(), loggedInUser, vje,
					false));
			PushSender.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(freshItem, freshItem.getSessionBoards().get(0).getId(),
					"AlmError", null, null, null, null, null, gsonExclusive, vje.getMessage()));

		}
		return null;
	}

	/**
	 * Moves an item under a new parent in its ALM, then updates the EpicFeature pairs. An item
	 * without a TFS id is handled as a Jira issue. A link type id of "+1" or "parent" writes
	 * newParentKey into the account's epic-link field, an id containing "customfield" writes it
	 * into that field, and any other type replaces the old link to parentId with a new issue link
	 * in the given direction. A TFS item has its old relation removed and a relation of the
	 * flipped type added. Errors are logged and rethrown.
	 */
	@Override
	public List<EpicFeature> changeEpic(HashMap<String,Object> payload) throws Exception {
		try {
			String id=(String)payload.get("itemId");
			String parentId=(String)payload.get("parentId");
			String parentKey=(String)payload.get("parentKey");
			String newParentKey=(String)payload.get("newParentKey");
			String newParentKendisId=(String)payload.get("newParentKendisId");
			String almAccountId=(String)payload.get("almAccountId");
			String newParentTFSUrl=(String)payload.get("newParentTFSUrl");
			String solutionBoardId=(String)payload.get("solutionBoardId");
			JiraIssueLinkType jiraLink = null;
			TFSLinkType tfsLink=null;
			String tfsLinkReferenceName=null;
			
			Item item=itemRepository.findById(id);
			boolean isJira=false;
			ArrayList<String> keys=new ArrayList<>();
			AlmAccount almAccount=almAccountRepository.findById(almAccountId);
			ObjectMapper mapper = new ObjectMapper();
			// The ALM kind is decided by the stored item: no TFS id means the Jira path. The
			// item's Jira key or TFS id is the key the EpicFeature rows are matched on.
			if(item.getTfsId()==null) {
				isJira=true;
				keys.add(item.getJiraKey());
				// payload "linkType" arrives as a LinkedHashMap, the shape a JSON object takes
				// when Jackson maps a request body into untyped maps.
				LinkedHashMap<String, Object> linkMap=(LinkedHashMap<String, Object>)payload.get("linkType");
				jiraLink = new JiraIssueLinkType();
				jiraLink.setJiraId((String)linkMap.get("id"));
				jiraLink.setDirection((String)linkMap.get("direction"));
				jiraLink.setName((String)linkMap.get("name"));
				jiraLink.setAlmAccountId((String)linkMap.get("almAccountId"));
			}else {
				keys.add(item.getTfsId());
				LinkedHashMap<String, Object> linkMap=(LinkedHashMap<String, Object>)payload.get("linkType");
				tfsLinkReferenceName=(String)linkMap.get("referenceName");
			}
			
			if (isJira && jiraLink!=null) {
				
				// Link ids "+1" and "parent" are handled as a field update rather than an issue
				// link. The field named by the account's jiraEpicLinkLabel is set to newParentKey,
				// and the project key and issue type are passed along.
				if("+1".equals(jiraLink.getJiraId()) || "parent".equals(jiraLink.getJiraId())){
					
					HashMap<String, Object> updateJson = new HashMap<>();
					updateJson = new HashMap<String, Object>();
					updateJson.put(almAccount.getJiraEpicLinkLabel(), (String)payload.get("newParentKey"));
					updateJson.put("almAccount", almAccount);
					updateJson.put("AlmAccountId", almAccount.getId());
					updateJson.put("projectKey", (String)payload.get("newParentProjectKey"));
					updateJson.put("issuetype", item.getJiraIssueTypeId());
					exportUtil.updateIssueInJira(item.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), updateJson, null, false);
				}else if(PropertyValidator.isValid(jiraLink.getJiraId()) && jiraLink.getJiraId().contains("customfield")) {
					HashMap<String, Object> updateJson = new HashMap<>();
					updateJson = new HashMap<String, Object>();
					updateJson.put(jiraLink.getJiraId(), (String)payload.get("newParentKey"));
					updateJson.put("almAccount", almAccount);
					updateJson.put("AlmAccountId", almAccount.getId());
					updateJson.put("projectKey", (String)payload.get("newParentProjectKey"));
					updateJson.put("issuetype", item.getJiraIssueTypeId());
					exportUtil.updateIssueInJira(item.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), updateJson, null, false);
				}else {
					
					// For a real issue link, the old link to parentId is deleted first. Then
					// direction "IN" makes the item the first argument of createJiraIssueLink,
					// while any other direction puts the new parent first.
					deleteExistingLink(item.getJiraId(), parentId, null, almAccount);
					
					if("IN".equals(jiraLink.getDirection())) {					
					exportUtil.createJiraIssueLink(item.getJiraId(), (String)payload.get("newParentId"), jiraLink.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
					}else {
						exportUtil.createJiraIssueLink((String)payload.get("newParentId"),item.getJiraId(), jiraLink.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
					}
					
				}
				
			}else if(tfsLinkReferenceName!=null){
				// The reference name's direction is flipped before use; for example, "X-Forward"
				// becomes "X-Reverse". A name with neither suffix is used as is.
				if(PropertyValidator.isValid(tfsLinkReferenceName) && tfsLinkReferenceName.endsWith("-Forward"))
				{
					tfsLinkReferenceName=tfsLinkReferenceName.replace("-Forward", "-Reverse");
				}else if(PropertyValidator.isValid(tfsLinkReferenceName) && tfsLinkReferenceName.endsWith("-Reverse")) {
					tfsLinkReferenceName=tfsLinkReferenceName.replace("-Reverse", "-Forward");
				}
				
				HashMap<String, Object> fields = new HashMap<String, Object>();
				JSONObject relationObject = new JSONObject();
				try
				{
					relationObject.put("rel", tfsLinkReferenceName);
					relationObject.put("url", newParentTFSUrl);
					fields.put("relation", relationObject);
				}catch (JSONException e)
				{
					LOGGER.error(StringUtils.getTraceString(e));
				}
				// The old relation is removed only when a parentKey was given, and parentKey is
				// passed as the related TFS id.
				if(PropertyValidator.isValid(parentKey)) {
					tfSservice.removeRelationInTFS(item.getTfsId(),parentKey, almAccount);
				}
				
				tfsUtils.updateItemInTFS(item.getTfsId(),fields, almAccount);
						 
			}
			List<EpicFeature> epicFeatures=new ArrayList<>();
			// With a previous parent, its pairs for this item on the board are re-pointed to the
			// new epic key and id. Without one, a new pair is created whose session is that of the
			// item's first session board.
			if(PropertyValidator.isValid(parentKey)) {			
				epicFeatures=epicFeaturesRepository.findByEpicKeyAndFeatureKeyInAndSolutionBoardId(parentKey,keys,solutionBoardId);	
				if(PropertyValidator.isValid(epicFeatures)) {
					for(EpicFeature epicFeature:epicFeatures) {
						epicFeature.setEpicKey(newParentKey);
						epicFeature.setEpicId(newParentKendisId);
					}
					epicFeatures=epicFeaturesRepository.save(epicFeatures);
				}
			}else {
				EpicFeature epicFeature=new EpicFeature();
				epicFeature.setEpicKey(newParentKey);
				if(item.getTfsId()==null) {
					epicFeature.setFeatureKey(item.getJiraKey());
				}else {
					epicFeature.setFeatureKey(item.getTfsId());
				}
				epicFeature.setEpicId(newParentKendisId);
				epicFeature.setSolutionBoardId(solutionBoardId);
				epicFeature.setSessionId(item.getSessionBoards().get(0).getSession().getId());
				epicFeatures.add(epicFeaturesRepository.save(epicFeature));
			}
			return epicFeatures;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	/**
	 * Detaches an item from its epic. For a Jira item, the issue is fetched and the link is
	 * removed through planService using the filters in payload "jiraFilters" (a JSON array
	 * string); a TFS item makes no ALM call here. In both cases, the EpicFeature pairs for
	 * parentKey and the item's key on the board are deleted and returned. Errors are logged and
	 * rethrown.
	 */
	@Override
	public List<EpicFeature> removeEpic(HashMap<String,Object> payload){
		try {
			List<EpicFeature> epicFeatures=new ArrayList<>();	
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			String id=(String)payload.get("itemId");
			String epicId=(String)payload.get("epicId");
			String parentKey=(String)payload.get("parentKey");
			String almAccountId=(String)payload.get("almAccountId");
			String solutionBoardId=(String)payload.get("solutionBoardId");
			AlmAccount almAccount=almAccountRepository.findById(almAccountId);
			Item item=itemRepository.findById(id);
			Item parent=itemRepository.findById(epicId);
			List<String> keys=new ArrayList<>();
			if(item.getTfsId()==null) {
				String filters=(String)payload.get("jiraFilters");
				Gson g = new Gson();
				// The filters arrive as a JSON string and are parsed with a TypeToken so that Gson
				// builds JiraFilter objects.
				List<JiraFilter> jiraFilters=g.fromJson(filters, new TypeToken<ArrayList<JiraFilter>>(){}.getType());
				keys.add(item.getJiraKey());
				JiraIssue jiraIssue=almService.retrieveJiraIssueById(item.getJiraId(), almAccount);
				planService.removeLinkInJira(item, parent, jiraIssue, null, jiraFilters, almAccount, almAccount.getUsername(), almAccount.getPassword(),loggedInUser);
			}else {
				keys.add(item.getTfsId());
			}
			epicFeatures=epicFeaturesRepository.findByEpicKeyAndFeatureKeyInAndSolutionBoardId(parentKey,keys,solutionBoardId);
			if(PropertyValidator.isValid(epicFeatures)) {			
				epicFeaturesRepository.delete(epicFeatures);	
			}
			return epicFeatures;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	/**
	 * Loads the child items of the given epic keys on a solution board. EpicFeature pairs give the
	 * feature keys. The boards searched are the solution's PI session boards or, when none are
	 * listed, the active board of each PI session. With setParent true, each child's parentKey is
	 * set to its epic key, looked up by TFS id or else by Jira key.
	 */
	@Override
	public List<Item> fetchChild(Collection<String> keys, SolutionBoard solutionBoard, boolean setParent){
		List<EpicFeature> epicFeatures=epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(keys,solutionBoard.getId());	
		Map<String,String> childKeys=new HashMap<>();
		for(EpicFeature ef:epicFeatures) {
			// A feature paired with two epics keeps the pair read last, since the map holds one
			// epic key per feature key.
			childKeys.put(ef.getFeatureKey(),ef.getEpicKey());
		}
		List<ObjectId> activeSessionBoardIds=new ArrayList<>(); 
		if(PropertyValidator.isValid(solutionBoard.getPiSessionBoards())) {
			List<SessionBoard> boards=solutionBoard.getPiSessionBoards();
			for(SessionBoard board:boards) {
				// Board ids are converted to ObjectIds for the child query, which matches them
				// against stored references.
				activeSessionBoardIds.add(new ObjectId(board.getId()));
			}
		}else {
			List<Session> sessions=sessionRepository.findByIdIn(solutionBoard.getPiSessions());
			for(Session session:sessions) {
				activeSessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
			}
		}
		// The child query covers the board, the session boards chosen above and the feature keys,
		// and MongoTemplate maps the results straight to Items.
		List<Item> child=customRepository.getMongoTemplate().find(KendisUtils.getChildQuery(solutionBoard.getId(), activeSessionBoardIds, childKeys.keySet()), Item.class);
		
		if(setParent) {
			
			for(Item item:child) {
				item.setParentKey(childKeys.get(item.getTfsId()==null?item.getJiraKey():item.getTfsId()));
			}
		}
		return child;
	}

	/**
	 * Creates the issue link in Jira, then refreshes the two items' dependencies from Jira.
	 * linkType is split on "-", and its first part is the link type. A second part of "OUT", or no
	 * second part, makes the source the inward issue; any other second part makes it outward, and
	 * the target takes the other side. Example: "Blocks-OUT" with source "10" and target "20"
	 * gives inward "10", outward "20", while "Blocks-IN" swaps them. The matching dependency's ALM
	 * id is written onto the ItemLink and pushed with the refreshed items.
	 */
	private void addIssueLinkInJira(String solutionId, ItemLink updateLink, Item sourceItem, Item targetItem, String linkType, AlmAccount almAccount, List<String> jiraLinkTypes, String syncId)
	{
		try
		{
			String sourceId = sourceItem.getJiraId();
			List<String> targetJiraIds = new ArrayList<String>();
			targetJiraIds.add(targetItem.getJiraId());

			String typeArray[] = linkType.split("-");
			String outwardIssue = "", inwardIssue = "", type = "";
          if(PropertyValidator.isValid(typeArray) && typeArray.length<2) {
        	  inwardIssue=sourceId;        	  
          }else {
        	  if(PropertyValidator.isValid(typeArray[1]) && "OUT".equals(typeArray[1])) {        	  
        		  inwardIssue = sourceId;
        	  }
        	  else {
        		  outwardIssue = sourceId;
        	  }
          }      
			type = typeArray[0];
			for (String targetJiraId : targetJiraIds)
			{
				if (PropertyValidator.isValid(outwardIssue))
					inwardIssue = targetJiraId;
				else
					outwardIssue = targetJiraId;
				if (PropertyValidator.isValid(sourceId) && PropertyValidator.isValid(targetJiraId) && PropertyValidator.isValid(type))
				{
					// The link is created only when source, target and type are all non-empty.
					planService.createIssueLinkInJira2(inwardIssue, outwardIssue, type, almAccount.getId(), syncId);
				}
			}

			// The source id is added to the id list so the refresh covers both issues.
			targetJiraIds.add(sourceId);
			SessionBoard sessionBoard = null;
			ArrayList<Item> kendisItems = new ArrayList<Item>();
			kendisItems.add(sourceItem);
			kendisItems.add(targetItem);
			List<String> _jiraLinkTypes = null;
			// Link types come from the source item's session when it has a session board;
			// otherwise the list passed in is used.
			if(PropertyValidator.isValid(sourceItem.getSessionBoards())) {
				 sessionBoard = sourceItem.getSessionBoards().get(0);				
				 Session session=sessionRepository.findById(sessionBoard.getSession().getId());			
				 _jiraLinkTypes=session.getJiraLinkTypes();
			}else {
				  _jiraLinkTypes= jiraLinkTypes;
			}
			
			// The retrieval call refreshes and saves the Jira dependencies of both items with
			// action "ADD", and returns the updated items.
			List<Item> items = almSyncService.retrieveAndSaveJiraDependenciesForSolutionBoard(kendisItems, almAccount, _jiraLinkTypes, targetJiraIds,sessionBoard, syncId, "ADD");
			
			if (PropertyValidator.isValid(items))
			{
				for (Item item : items)
				{
					if (item.getId().equals(sourceItem.getId()) && PropertyValidator.isValid(item.getJiraDependencies()))
					{
						for (ItemJiraDependency jD : item.getJiraDependencies())
						{
							// A dependency matches when it joins the link's two items in either
							// direction; the first match supplies the ALM link id.
							if (PropertyValidator.isValid(jD)&& PropertyValidator.isValid(jD.getSourceItemId()) && PropertyValidator.isValid(jD.getTargetItemId()) && ((jD.getSourceItemId().equals(updateLink.getSourceItemId()) && jD.getTargetItemId().equals(updateLink.getTargetItemId())) || (jD.getTargetItemId().equals(updateLink.getSourceItemId()) && jD.getSourceItemId().equals(updateLink.getTargetItemId()))))
							{
								updateLink.setAlmLinkId(jD.getJiraDependencyId());
								break;
							}
						}
						customRepository.updateItemLinkOnAlmLinking(updateLink, "Jira");
					}
				}
				// The link and the items are written to JSON strings with Jackson, then nested as
				// strings in the Gson-built push data.
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
				String itemLink = ow.writeValueAsString(updateLink);
				String itemsString = ow.writeValueAsString(items);
				Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				JSONObject pushJson = new JSONObject();
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("items", itemsString);
				pushData.put("link", itemLink);
				String itemStr = gsonExclusive.toJson(pushData);
				pushJson.put("data", itemStr);
				pushJson.put("type", "Links");
				pushJson.put("metaMap", "{\"event\":\"DepedencyUpdateIdJira\", \"boardId\":\"" + solutionId + "\"}");
				PushSender.sendMsg(pushJson.toString());
			}
		} catch (Exception e)
		{
	
		}
	}
	
	/**
	 * Deletes the first issue link between jiraId and linkedJiraId, whichever way it runs. With no
	 * linkedJiraId there is nothing to do, and a missing jiraId throws. When no issue is passed
	 * in, it is fetched, with one retry on an error whose code is 500. The matching link is
	 * deleted in Jira and dropped from the in-memory issue; an error while deleting is logged and
	 * rethrown.
	 */
	private void deleteExistingLink(String jiraId, String linkedJiraId, JiraIssue jiraIssue, AlmAccount almAccount) {
		if (!PropertyValidator.isValid(linkedJiraId)) { return; }
		if (!PropertyValidator.isValid(jiraId)) { throw new BradevanJiraException(500, ""); }
		if (jiraIssue == null) {
			try {
				jiraIssue = almService.retrieveJiraIssueById(jiraId, almAccount);
			}catch (BradevanJiraException e1) {
				LOGGER.error("Failed to fetch jira Issue. " + e1.getAlmError(), e1);
				// Only code 500 triggers the single retry; other errors leave the issue unset.
				if (500 == e1.getCode()) {
					LOGGER.error("Retrying ...");
					jiraIssue = almService.retrieveJiraIssueById(jiraId, almAccount);
				}
			}
		}
		// Links are scanned in order and the loop stops at the first match, so at most one link is
		// deleted per call.
		if (PropertyValidator.isValid(jiraIssue.getFields().getIssuelinks())) {
			JiraIssueLink eLink = null;
			for(Iterator<JiraIssueLink> existingLinkItr = jiraIssue.getFields().getIssuelinks().iterator(); existingLinkItr.hasNext();) {
				try {
					eLink = existingLinkItr.next();
					if (PropertyValidator.isValid(eLink.getOutwardIssue()) && eLink.getOutwardIssue().getJiraId().equals(linkedJiraId)) {
						// The direction is recorded on the link's type before deletion: "OUT" when
						// the linked issue is on the outward side, "IN" when it is inward.
						eLink.getType().setDirection("OUT");
						exportUtil.deleteJiraIssueLink(eLink.getId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
						existingLinkItr.remove();
						break;
					}else if (PropertyValidator.isValid(eLink.getInwardIssue()) && eLink.getInwardIssue().getJiraId().equals(linkedJiraId)) {
						eLink.getType().setDirection("IN");
						exportUtil.deleteJiraIssueLink(eLink.getId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
						existingLinkItr.remove();
						break;
					}
				} catch (BradevanJiraException e) {
					LOGGER.error("Deleting Link ALM:: SolutionServiceImpl.deleteExistingLink().", e);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Searches the boards of the given tenant by title, literally and ignoring case, newest update
	 * first, keeping only rowStatus 0. Unlike the one-argument overload, it applies no archive
	 * filter and no area or workspace visibility check. Errors come back as success false.
	 */
	@Override
	public Map<String, Object> searchSolutionBoards(String searchQuery, String tenant) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			Query query = new Query();
			query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
			String options = "i";
			Criteria criteria1 = Criteria.where("title").regex(Pattern.quote(searchQuery), options);
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(criteria1);
			List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
			responseJson.put("success", true);
			responseJson.put("solutionBoards", solutionBoards);
		} catch (Exception e) {
			LOGGER.error("Error searching solution boards: ", e);
			responseJson.put("success", false);
			responseJson.put("error", "Failed to search solution boards");
		}
		return responseJson;
	}

	/** Request keys "solutionBoardId" and "boardId" (the PI board). */
	@Override
	public HashMap<String, Object> getPiBoardData(HashMap<String, Object> payload) {
		// Argument order matters: the PI board id goes first and the solution board id second, as
		// the two-argument overload expects.
		return getPiBoardData((String) payload.get("boardId"), (String) payload.get("solutionBoardId"));
	}

	/** Request key "solutionBoardId". */
	@Override
	public HashMap<String, Object> getSolutionData(HashMap<String, Object> criteria) {
		return getSolutionData((String) criteria.get("solutionBoardId"));
	}

	/**
	 * Items of the solution board "solutionBoardId" whose title or key holds "query", ignoring case.
	 */
	@Override
	public HashMap<String, Object> searchSolutionItems(Map<String, Object> criteria) {
		// Only non-archived items of the board match, with no tenant filter. The text is quoted
		// and wrapped in ".*", so "A+1" matches a field containing "a+1" literally. A missing or
		// empty query returns every item of the board in sequence order, and a missing
		// solutionBoardId makes the ObjectId constructor throw.
		Query query = new Query(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId((String) criteria.get("solutionBoardId"))));
		String text = (String) criteria.get("query");
		if (PropertyValidator.isValid(text)) {
			String regex = ".*" + Pattern.quote(text) + ".*";
			query.addCriteria(new Criteria().orOperator(Criteria.where("title").regex(regex, "i"), Criteria.where("jiraKey").regex(regex, "i"),
					Criteria.where("kendisKey").regex(regex, "i")));
		}
		query.with(new Sort(Sort.Direction.ASC, "sequence"));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("items", mongoTemplate.find(query, Item.class));
		return response;
	}

	/** Sets the sprint's sequence. */
	@Override
	public HashMap<String, Object> saveSprintSequence(Container sprint) {
		// Only the sequence is copied from the request onto the stored sprint, so other fields in
		// the request are ignored. An unknown id leaves saved null, and the call throws.
		Container saved = containerRepository.findById(sprint.getId());
		saved.setSequence(sprint.getSequence());
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("sprint", containerRepository.save(saved));
		return response;
	}

	/** Saves the sprint on the solution board params "solutionBoardId". */
	@Override
	public HashMap<String, Object> saveSprint(Container sprint, HashMap<String, Object> params) {
		// The whole request container is saved, with its board id overwritten from params.
		sprint.setSolutionBoardId((String) params.get("solutionBoardId"));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("sprint", containerRepository.save(sprint));
		return response;
	}

	/** Deletes the sprint params "sprintId". */
	@Override
	public HashMap<String, Object> deleteSprint(HashMap<String, Object> params) {
		// Success is reported once the delete call returns.
		containerRepository.delete((String) params.get("sprintId"));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("success", true);
		return response;
	}

	/** Sets the dates (epoch milliseconds, or null) of the solution board params "solutionBoardId". */
	@Override
	public HashMap<String, Object> updateSolutionBoardDate(HashMap<String, Object> params) {
		// Both dates are always overwritten, so a missing or non-numeric value clears the date.
		SolutionBoard solutionBoard = solutionBoardRepository.findOne((String) params.get("solutionBoardId"));
		solutionBoard.setStartDate(toDate(params.get("startDate")));
		solutionBoard.setEndDate(toDate(params.get("endDate")));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("board", solutionBoardRepository.save(solutionBoard));
		return response;
	}

	/**
	 * Any Number is accepted; for example, 86400000 gives one day after the epoch. Strings and
	 * null give null.
	 */
	private Date toDate(Object millis) {
		return millis instanceof Number ? new Date(((Number) millis).longValue()) : null;
	}

	/** Sprints of the solution board "solutionBoardId", by sequence. */
	@Override
	public HashMap<String, Object> getBoardSprints(Map<String, Object> requestBody) {
		// Containers match on the plain solutionBoardId field and are ordered by sequence
		// ascending.
		Query query = new Query(Criteria.where("solutionBoardId").is(requestBody.get("solutionBoardId")));
		query.with(new Sort(Sort.Direction.ASC, "sequence"));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("sprints", mongoTemplate.find(query, Container.class));
		response.put("success", true);
		return response;
	}

	/** The PI boards "boardIds" with their teams and sprints. */
	@Override
	public HashMap<String, Object> getBoardsMeta(HashMap<String, Object> map) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		// map "boardIds" must hold a list of board id strings.
		response.put("boards", sessionBoardRepository.findByIdIn((List<String>) map.get("boardIds")));
		return response;
	}

	/** Sessions of the PI boards linked to the solution board. */
	@Override
	public List<Session> getSolutionBoardSessions(String solutionId) {
		// An unknown board, or one without PI sessions, gives an empty list; otherwise the ids are
		// copied into an ArrayList for the lookup.
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		if (solutionBoard == null || !PropertyValidator.isValid(solutionBoard.getPiSessions())) {
			return new ArrayList<Session>();
		}
		return sessionRepository.findByIdIn(new ArrayList<String>(solutionBoard.getPiSessions()));
	}

	/** The solution board's shared filters ("quickFilter") and the user's own ("myFilter"). */
	@Override
	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String solutionBoardId, String userId) {
		HashMap<String, List<BoardFilter>> response = new HashMap<String, List<BoardFilter>>();
		List<BoardFilter> quickFilter = new ArrayList<BoardFilter>();
		List<BoardFilter> myFilter = new ArrayList<BoardFilter>();
		// The derived query returns the board's filters that have no user, plus those owned by
		// userId. Only filters without a type are kept: those with a user id go to "myFilter", the
		// rest to "quickFilter".
		for (BoardFilter filter : boardFilterRepository.findBySolutionBoardIdAndUserIdIsNullOrSolutionBoardIdAndUserId(solutionBoardId,
				solutionBoardId, userId)) {
			if (!PropertyValidator.isValid(filter.getType())) {
				(PropertyValidator.isValid(filter.getUserId()) ? myFilter : quickFilter).add(filter);
			}
		}
		response.put("quickFilter", quickFilter);
		response.put("myFilter", myFilter);
		return response;
	}

	/** The board filters of each PI board session, by session id. */
	@Override
	public HashMap<String, Object> fetchPiBoardFilters(List<Session> sessions, String userId) {
		// The filters of each session are fetched through tfSservice and keyed by session id; a
		// null list gives an empty map.
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (sessions != null) {
			for (Session session : sessions) {
				response.put(session.getId(), tfSservice.fetchBoardFilters(session.getId(), userId));
			}
		}
		return response;
	}
}
