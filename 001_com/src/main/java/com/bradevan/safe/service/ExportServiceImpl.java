package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ItemLinkVO;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class ExportServiceImpl.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	/** The item repository. */
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private Environment env;

	/** The team container repository. */
	@Autowired
	private TeamContainerRepository teamContainerRepository;

	/** The Jira field repository. */
	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	/** The score card repository. */
	@Autowired
	private ScoreCardRepository scoreCardRepository;

	/** The team repository. */
	@Autowired
	private TeamRepository teamRepository;

	/** Objective menu permission repository. */
	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	@Autowired
	private CustomFieldService customFieldService;

	/** The Constant CSV_DEPS_HEADER. */
	static final String CSV_DEPS_HEADER = "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description";

	/** The Constant CSV_DEPS_HEADER_TFS. */
	
	static final String CSV_DEPS_HEADER_TFS="#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description";
	
	/** The Constant CSV_JIRA_DEPS_HEADER. */
	static final String CSV_JIRA_DEPS_HEADER = "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description";

 	/**
 	 * Twelve-hour clock with an AM/PM marker.
 	 */
 	private SimpleDateFormat dateExportFormate = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	/**
	 * Always two decimal places, so 2.5 formats as "2.50".
	 */
	private static final DecimalFormat decfor = new DecimalFormat("0.00");

	/* (non-Javadoc)
	 * @see com.bradevan.safe.service.ExportService#prepareDataForExport(java.lang.String, com.bradevan.safe.persistence.entity.SessionBoard)
	 */
	@Override
	public List<Item> prepareDataForExport(String boardId, SessionBoard board) {

		List<SessionBoard> boardsList = new ArrayList<SessionBoard>();
		
		/** Loading the board if it was not given. */ 
		if(board == null)
		{
			board = sessionBoardRepository.findOne(boardId);
		}
		
		boardsList.add(board);

		// The timing covers only the fetch and map setup, not the item conversion below.
		Date startTime = new Date();
		LOGGER.debug("======================FETCHING ITEMS FOR DOWNLOAD =================================================");

		// Requires a user context on the current thread; items are limited to its tenant and to
		// those not archived.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		/** This is to fetch all the items from item collection based on the id of the board 
		 * received as parameter.  
		 */
		
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		// Items reference boards by DBRef, so the match is on the referenced id. boardId must be a
		// valid ObjectId hex string or the ObjectId constructor throws.
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
		
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
				.find(query.getQueryObject());
		/** Sort the same with sequence. */
		dbCursorPrefix.sort(new BasicDBObject("sequence", 1));
		
		// Every matching item is loaded into memory at once.
		List<DBObject> allItems = dbCursorPrefix.toArray();
		
		/** Create Hash Maps to store data of Team, Container, Statuses, Issue Types, Jira Links, and Item Links. These are used 
		 * to replace the Ids in DB Object with the values.  
		 */
		HashMap<String, Team> teamMapById = new HashMap<String, Team>();
		HashMap<String, Container> containerMapById = new HashMap<String, Container>();
		
		// Teams and containers come only from this board; team containers pointing to others are
		// dropped in createItemForReport.
		List<Container> containers = board.getContainers();
		List<Team> teams = board.getTeams();
		containers.forEach(container -> containerMapById.put(container.getId(), container));
		teams.forEach(team -> teamMapById.put(team.getId(), team));
		
		ArrayList<String> allStatuses = new ArrayList<String>();
		HashMap<String, Status> statusMapById = new HashMap<String, Status>();

		List<IssueType> issueTypes = issueTypeRepository.findAll();
		HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
		issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

		ArrayList<String> itemLinks = new ArrayList<String>();
		HashMap<String, String> itemLinkMapById = new HashMap<String, String>();

		ArrayList<String> jiraLinks = new ArrayList<String>();
		HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();

		List<Item> boardItems = new ArrayList<>();

		java.util.Date endTime = new java.util.Date();
		Long millies = endTime.getTime() - startTime.getTime();
		LOGGER.debug("Time Taken :: " + String.valueOf(millies));
		LOGGER.debug("=======================================================================");

		List<Item> featureList = new ArrayList<Item>(10);
		Map<String, Integer> featureMap = new HashMap<String, Integer>();
		Map<String, List<Item>> featureUserstoriesMap = new HashMap<String, List<Item>>();
		int featureCount = 0;
		Map<String, String> featureByTCs = new HashMap<String, String>();
		
		/* Loop through all items that are received from board */
		for(DBObject vo : allItems)
		{
			// Each item is handled in its own try, so one bad record is logged and skipped while
			// the rest still export. A failure in the additional-fields step comes after the item
			// was already put in the feature list or story map, so that item is still exported,
			// only without its custom values.
			try{
				/* Build the item from the DB object */
				Item item = createItemForReport(vo, statusMapById, allStatuses, itemLinkMapById, itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
				/* Check if the item is a feature */
				if (PropertyValidator.isValid(item.getType()) && "Feature".equals(item.getType())) {
					/* If it is a feature then, set the story points as ZERO */
					item.setStoryPoints(0.0);
					/* Add to the feature list */
					featureList.add(item);
					/* Add the feature to the feature map using the id of the item */
					featureMap.put(item.getId(), featureCount); 
					/* Increment featureCount */
					featureCount++;
					if(PropertyValidator.isValid(item.getTeamContainers())){
						for(TeamContainer tc : item.getTeamContainers()){
							// Maps a team container id to the feature that owns it. If two
							// features share a team container, the later one in sequence order
							// wins.
							featureByTCs.put(tc.getId(), item.getId());
						}
					}
					/* Create a new ArrayList of Item Links for Item Link VO */
					item.setItemLinksVO(new ArrayList<ItemLinkVO>());
					/* Add this flag in case this feature does not have any user stories. */
					item.putLastUpdatedValue("nochild", true);
					
				} else if (PropertyValidator.isValid(item.getParent()) && PropertyValidator.isValid(item.getParent().getId())) {
					// An item that is neither a feature nor has a parent is never added to the
					// result; only features and their children are exported.
					String parentId = item.getParent().getId();
						/* check if the index is available, if not add to the map by creating the index */
						if (!featureUserstoriesMap.containsKey(parentId)) {
							featureUserstoriesMap.put(parentId, new ArrayList<Item>());
						}
						/* Create the feature --> List of Stories map */
						featureUserstoriesMap.get(parentId).add(item);
				}
				
				Map<String, Object> jiraFieldByKey = (Map<String, Object>) vo.get("jiraFieldByKey");
								
				Collection<ItemJiraFieldMap> configFields = null;
				
				/** Checking whether the item is a feature or user story, on the basis of that 
				 * it fetched the values of additional fields from Session Board collection
				 */
				if(Item.Type.Feature.name().equals(item.getType()))
				{
					// Only features and user stories get additional fields; other types keep
					// configFields null and skip this step.
					configFields = board.getSession().getAdditionalFieldsValuesFeature();
				}
				if(Item.Type.UserStory.name().equals(item.getType()))
				{
					configFields = board.getSession().getAdditionalFieldsValuesUserStory();
				}
				
				if (PropertyValidator.isValid(configFields)) {
					if(board.getSession().getAdditionalFieldsJiraTimeZone() != null){
						/** The additional fields time zone is set on each configured field. */ 
		
						for(ItemJiraFieldMap field : configFields){
							// This sets the time zone on the session's own field objects, so every
							// item of the same type writes the same value again.
							field.setClientTimeZone(board.getSession().getAdditionalFieldsJiraTimeZone());
						}
					}
					/** Puts the values of the additional fields on the item as text. */
					item.putCustomeValuesAsText(jiraFieldByKey, configFields, null);
				}
				
			}catch(Exception exx){
				LOGGER.error(StringUtils.getTraceString(exx));
			}
		}
		
		// Links are resolved only after every item has been read, so a feature can link to one
		// that comes later in sequence order. A link counts only when its target team container
		// holds a feature of this board; links pointing anywhere else are left out.
		for(Item item : featureList){
			if (PropertyValidator.isValid(item.getItemLinks())) {
				for (ItemLink it : item.getItemLinks()) {
					if (featureByTCs.containsKey(it.getTargetTeamContainerId())) {
						String linkedFeatureId = featureByTCs.get(it.getTargetTeamContainerId());
						if (featureMap.containsKey(linkedFeatureId)) {
							Integer featureIndex = featureMap.get(linkedFeatureId);
							Item linkedFeature = featureList.get(featureIndex);
							if (PropertyValidator.isValid(linkedFeature)) {
								// A link already present by ItemLinkVO equality is not added
								// twice.
								ItemLinkVO linkVo = new ItemLinkVO(it.getId());
								linkVo.setType(it.getType());
								/* Add the feature to Item Links only if it does not already exist */
								if (!item.getItemLinksVO().contains(linkVo)) {
									linkVo.setTitle(linkedFeature.getTitle());
									item.getItemLinksVO().add(linkVo);
								}
							}
						}
					}
				}

			} 
			/* Finally after all items have been traversed add feature items to the final board items.*/
			boardItems.add(item);
			// The output is each feature followed by its stories, both in sequence order because
			// the query sorted by sequence. Stories whose parent is not a feature of this board
			// never reach this point and are left out.
			if(featureUserstoriesMap.containsKey(item.getId())){
				List<Item> usList = featureUserstoriesMap.get(item.getId());
				for(Item us : usList){
					/* For each of the user stories replace the parent object */
					if (featureMap.containsKey(us.getParent().getId())) {
						Integer featureIndex = featureMap.get(us.getParent().getId());
						// The parent read from the item record carries only an id, so the full
						// feature is swapped in to give the export its title and other fields.
						us.setParent(featureList.get(featureIndex));
						us.getParent().putLastUpdatedValue("nochild", false);
						/* Add each story to the final board items */
						boardItems.add(us);	
						/* Update feature story points based on respective stories */
						 if(PropertyValidator.isValid(us.getStoryPoints())){
							// Feature points were reset to zero above, so this yields the sum of
							// its stories; stories with 3 and 5 points give the feature 8.0.
							// Stories without valid points add nothing.
							item.setStoryPoints(us.getStoryPoints() + item.getStoryPoints());
						}
					}
				}
			}
		}
	
		return boardItems;
	}
	
	private Item createItemForReport(DBObject vo, HashMap<String, Status> statusMapById, ArrayList<String> allStatuses,
			HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks, HashMap<String, String> jiraLinkMapById,
			ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {
		/** MongoTemplate Approach to Fetch with Dbref Object */
		Item parent = null;

		// The parent is a placeholder holding only the referenced id.
		DBRef parentRef = (DBRef) vo.get("parent");

		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}

		DBRef statusRef = (DBRef) vo.get("status");

		Status itemStatus = new Status();
		if (PropertyValidator.isValid(statusRef)) {
			String statusId = String.valueOf(statusRef.getId());
			itemStatus.setId(statusId);
			// Each status is looked up once per export and cached, so items with the same status
			// share one Status object. A status id with no document is cached with only its id
			// set.
			if (statusMapById.get(statusId) == null) {

				Query statusQuery = new Query();
				statusQuery.addCriteria(Criteria.where("_id").is(statusRef.getId()));
				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("status")
						.find(statusQuery.getQueryObject());
				if (dbCursorDomain.hasNext()) {
					DBObject statusObject = dbCursorDomain.next();
					itemStatus.setTitle((String) statusObject.get("title"));
					itemStatus.setColor((String) statusObject.get("color"));
					itemStatus.setCategory((String) statusObject.get("category"));
				}
				statusMapById.put(statusId, itemStatus);
				allStatuses.add(statusId);
			} else {
				itemStatus = statusMapById.get(statusId);
			}
		} else {
			// An item without a status ref gets an empty Status with no id.
			LOGGER.debug("Status ref is null for Item :: " + vo.get("_id"));
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");

		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			// Issue types come from the preloaded map; an unknown id leaves issueType null.
			issueType = issueTypeMapById.get(issueTypeId);
		}

		ArrayList<ItemLink> itemLinkList = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");

		if (PropertyValidator.isValid(itemLinksRef)) {
			for (DBRef linkRef : itemLinksRef) {
				Query itemLinkQuery = new Query();
				String linkId = String.valueOf(linkRef.getId());

				ItemLink link = new ItemLink();
				link.setId(linkId);

				itemLinkQuery.addCriteria(Criteria.where("_id").is(linkRef.getId()));

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("itemLink")
						.find(itemLinkQuery.getQueryObject());

				// If the itemLink document is missing, the link is still added carrying only its
				// id.
				if (dbCursorDomain.hasNext()) {
					
					DBObject itemLinkObject = dbCursorDomain.next();

					link.setStatus((String) itemLinkObject.get("status"));
					link.setDescription((String) itemLinkObject.get("description"));
					link.setSourceTeamContainerId((String) itemLinkObject.get("sourceTeamContainerId"));
					link.setTargetTeamContainerId((String) itemLinkObject.get("targetTeamContainerId"));
					link.setSourceUserStoryId((String) itemLinkObject.get("sourceUserStoryId"));
					link.setTargetUserStoryId((String) itemLinkObject.get("targetUserStoryId"));

					if (itemLinkObject.get("raisedOn") != null) {
						link.setRaisedOn((Date) itemLinkObject.get("raisedOn"));
					}
					if (itemLinkObject.get("resolvedOn") != null) {
						link.setResolvedOn((Date) itemLinkObject.get("resolvedOn"));
					}

					link.setType((String) itemLinkObject.get("type"));
					link.setTitle((String) itemLinkObject.get("title"));
					
				} 
				
				if (itemLinkMapById.get(linkId) == null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				itemLinkList.add(link);
			}
		}

		ArrayList<ItemJiraDependency> jiraLinkList = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if (PropertyValidator.isValid(jiraLinksRef)) {
			// Jira dependencies carry only their id; no lookup is made for them.
			jiraLinksRef.forEach(jiraLinkRef -> {
				String jiraLinkId = String.valueOf(jiraLinkRef.getId());
				ItemJiraDependency jiraLink = new ItemJiraDependency();

				jiraLink.setId(jiraLinkId);

				if (jiraLinkMapById.get(jiraLinkId) == null) {
					jiraLinkMapById.put(jiraLinkId, jiraLinkId);
					jiraLinks.add(jiraLinkId);
				}
				jiraLinkList.add(jiraLink);
			});
		}
		@SuppressWarnings("unchecked")
		List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
		ArrayList<TeamContainer> teamContainers = new ArrayList<>();
		if (PropertyValidator.isValid(teamContainersRef)) {
			for (int i = 0; i < teamContainersRef.size(); i++) {
				DBRef tcRef = teamContainersRef.get(i);

				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer")
						.find(query.getQueryObject());
				if (dbCursorDomain.hasNext()) {
					DBObject tcObject = dbCursorDomain.next();
					DBRef teamRef = (DBRef) tcObject.get("team");
					DBRef containerRef = (DBRef) tcObject.get("container");

					Double sequence = (Double) tcObject.get("sequence");

					Team team = teamMapById.get(String.valueOf(teamRef.getId()));
					Container container = containerMapById.get(String.valueOf(containerRef.getId()));

					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setId(String.valueOf(tcObject.get("_id")));
					teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
					teamContainer.setTeam(team);
					teamContainer.setContainer(container);
					teamContainer.setSequence(sequence);

					// A team container whose team or container is not on this board is dropped
					// from the item.
					if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())
							&& PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
						teamContainers.add(teamContainer);
					}
				}

			}
		}

		Item item = new Item(vo, null, itemStatus, issueType, parent, itemLinkList, jiraLinkList, teamContainers, null);
		
		return item;
	}
	
	/**
	 * Runs repository queries per feature and per link. A feature's points are replaced by the sum
	 * of its children only when it has children; otherwise the stored value is kept. Children
	 * follow directly after their feature, and other items appear only as children.
	 */
	public List<Item> prepareDataForExport_old(String boardId, SessionBoard board) {

		List<Item> orderedList = new ArrayList<>();
		List<SessionBoard> boardsList = new ArrayList<SessionBoard>();
		
		/**Validating board */
		if(board == null)
		{
			board = sessionBoardRepository.findOne(boardId);
		}
		
		
		boardsList.add(board);
		
		List<Item> items = itemRepository.findBySessionBoardsInOrderBySequence(boardsList);

		for (Item item : items) {
			if (PropertyValidator.isValid(item.getType()) && "Feature".equals(item.getType())) {
				orderedList.add(item);
				List<Item> childItems = itemRepository.findByParent(item);
				if (PropertyValidator.isValid(childItems)) {
					double cummolativeSum = childItems.stream().filter(Objects::nonNull)
							.mapToDouble(Item::getStoryPoints).sum();
					item.setStoryPoints(cummolativeSum);
					orderedList.addAll(childItems);
				}
				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink iLink : item.getItemLinks()) {
						if (PropertyValidator.isValid(iLink)) {
							String targetTeamCont = iLink.getTargetTeamContainerId();

							TeamContainer tc = teamContainerRepository.findOne(targetTeamCont);
							List<TeamContainer> tcList = new ArrayList<TeamContainer>();

							if (tc != null) {
								tcList.add(tc);
							}
							List<Item> linkedItems = null;
							if (PropertyValidator.isValid(tcList) && tcList.size() > 0) {
								linkedItems = itemRepository.findBySessionBoardsInAndTeamContainersInAndType(boardsList,
										tcList, item.getType());
							}
							if (PropertyValidator.isValid(linkedItems)) {
								ItemLinkVO linkVo = new ItemLinkVO(iLink.getId());
								linkVo.setType(iLink.getType());
								/* Add the feature to Item Links only if it does not already exist */
								if (!item.getItemLinksVO().contains(linkVo)) {
									// The link title is taken from the first matching item.
									linkVo.setTitle(linkedItems.get(0).getTitle());
									item.getItemLinksVO().add(linkVo);
								}
							}
						}
					}

				}
			}
		}
		return orderedList;
	}
	
}
