/*
 * Turns planning-board data into CSV, XLS or XLSX files under the temp.file.location directory and
 * returns each file's path, or a response carrying it. Most exports first turn items, JSON arrays
 * or request maps into row maps keyed by column name. They then either feed those maps to a
 * SuperCSV CsvMapWriter or lay them out cell by cell with Apache POI, finding column positions by
 * name. Board exports rebuild a feature-then-stories list from raw MongoDB documents, while
 * capacity, agenda, role, objective, log and matrix exports work from the objects passed in. Every
 * file is named by the current epoch milliseconds, and both shared formatters are locked on each
 * use.
 */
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
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.utils.Constants;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.hssf.util.HSSFColor;
import java.util.HashSet;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import java.util.Iterator;
import org.apache.poi.ss.usermodel.Cell;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.utils.AlmUtils;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiJourneyRoomLink;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.vos.Attachment;
import java.util.Collections;
import java.util.Comparator;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import java.util.stream.Stream;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.Question;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.awt.Color;
import java.io.FileNotFoundException;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * The Class ExportServiceImpl.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	/** The item repository. */
	@Autowired
	private ItemRepository itemRepository;

	/**
	 * All issue types are loaded once per board export and indexed by id, so each item's issueType
	 * reference resolves from memory instead of costing one query per item. A reference to an id
	 * missing from the repository leaves the item without an issue type.
	 */
	@Autowired
	private IssueTypeRepository issueTypeRepository;

	/**
	 * Loads the board when prepareDataForExport receives a null board. It also loads the board
	 * whose teams label the PI agenda breakout sheets.
	 */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/**
	 * Supplies the raw MongoTemplate. prepareDataForExport and createItemForReport query the item,
	 * status, itemLink and teamContainer collections through it as untyped DBObjects, so DBRef
	 * fields arrive unresolved and are resolved by hand.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	/**
	 * Read only for temp.file.location, the directory prefix of every written file. Some writers
	 * put a "/" between it and the file name and others append the name directly. In the second
	 * case the property's own trailing separator decides the exact path.
	 */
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

	/**
	 * Provides the card layout whose custom fields become extra columns in board exports, through
	 * putKendisFieldsHeader.
	 */
	@Autowired
	private CustomFieldService customFieldService;

	/** The Constant CSV_DEPS_HEADER. */
	static final String CSV_DEPS_HEADER = "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description";

	/** The Constant CSV_DEPS_HEADER_TFS. */
	
	static final String CSV_DEPS_HEADER_TFS="#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description";
	
	/** The Constant CSV_JIRA_DEPS_HEADER. */
	static final String CSV_JIRA_DEPS_HEADER = "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description";

 	/**
 	 * One instance is shared by every call on this component. SimpleDateFormat keeps formatting
 	 * state inside the object and is not thread-safe, which is why formatExportDate locks on it.
 	 * The pattern prints the day, abbreviated month and four-digit year, then a 12-hour clock time
 	 * with an AM or PM marker.
 	 */
 	private SimpleDateFormat dateExportFormate = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	/**
	 * Always prints exactly two decimals: 7.5 becomes "7.50" and 1.0/3 becomes "0.33". The
	 * capacity sums format through it and parse the text back to a double, which rounds the
	 * running total after every addition.
	 */
	private static final DecimalFormat decfor = new DecimalFormat("0.00");

	/**
	 * DecimalFormat is not thread-safe and this one is static, so every caller serialises on it.
	 * The argument may be any Number; a non-number throws IllegalArgumentException.
	 */
	private static String formatTwoDecimals(Object number) {
		synchronized (decfor) {
			return decfor.format(number);
		}
	}

	/**
	 * Accepts a Date or a Number of epoch milliseconds, as SimpleDateFormat.format(Object) does;
	 * any other type throws IllegalArgumentException. The row builders pass item and parent due
	 * dates through it.
	 */
	private String formatExportDate(Object date) {
		synchronized (dateExportFormate) {
			return dateExportFormate.format(date);
		}
	}

	/* (non-Javadoc)
	 * @see com.bradevan.safe.service.ExportService#prepareDataForExport(java.lang.String, com.bradevan.safe.persistence.entity.SessionBoard)
	 */
	@Override
	public List<Item> prepareDataForExport(String boardId, SessionBoard board) {

		// Builds the ordered list the board writers consume: every feature, each followed
		// immediately by its child stories, with the feature's story points replaced by the sum of
		// its children's. Items are fetched as raw documents and rebuilt by createItemForReport,
		// using the caches declared below so statuses, teams and containers resolve once. Items
		// that are neither features nor children of a feature on this board never reach the
		// returned list.
		List<SessionBoard> boardsList = new ArrayList<SessionBoard>();
		
		/** Loading the board if it was not given. */ 
		if(board == null)
		{
			// The board must resolve, because its containers, teams and session are read below
			// without a null check.
			board = sessionBoardRepository.findOne(boardId);
		}
		
		boardsList.add(board);

		Date startTime = new Date();
		LOGGER.debug("======================FETCHING ITEMS FOR DOWNLOAD =================================================");

		// Results are limited to the current user's company tenant, so this needs a user context
		// holding a current company.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		/** This is to fetch all the items from item collection based on the id of the board 
		 * received as parameter.  
		 */
		
		Query query = new Query();
		// Three criteria select non-archived documents of this tenant whose sessionBoards DBRef
		// list contains the board. "$id" matches the ObjectId stored inside each DBRef. new
		// ObjectId(boardId) throws IllegalArgumentException unless boardId is a valid 24-character
		// hex id.
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
		
		// Querying the collection directly skips entity mapping, so parent, status, issueType,
		// itemLinks, jiraDependencies and teamContainers come back as DBRef objects. Sorting by
		// sequence ascending fixes the order in which features and stories are emitted.
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
				.find(query.getQueryObject());
		/** Sort the same with sequence. */
		dbCursorPrefix.sort(new BasicDBObject("sequence", 1));
		
		// toArray drains the cursor, so every matching document of the board is held in memory at
		// once.
		List<DBObject> allItems = dbCursorPrefix.toArray();
		
		/** Create Hash Maps to store data of Team, Container, Statuses, Issue Types, Jira Links, and Item Links. These are used 
		 * to replace the Ids in DB Object with the values.  
		 */
		HashMap<String, Team> teamMapById = new HashMap<String, Team>();
		// Teams and containers come only from this board. A team container pointing at another
		// board's team or container therefore fails to resolve and is dropped in
		// createItemForReport.
		HashMap<String, Container> containerMapById = new HashMap<String, Container>();
		
		List<Container> containers = board.getContainers();
		List<Team> teams = board.getTeams();
		containers.forEach(container -> containerMapById.put(container.getId(), container));
		teams.forEach(team -> teamMapById.put(team.getId(), team));
		
		// statusMapById is filled lazily by createItemForReport, and allStatuses records the same
		// ids in first-seen order.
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

		// The logged duration covers only the query and setup above, not the per-item loop that
		// follows.
		java.util.Date endTime = new java.util.Date();
		Long millies = endTime.getTime() - startTime.getTime();
		LOGGER.debug("Time Taken :: " + String.valueOf(millies));
		LOGGER.debug("=======================================================================");

		// featureMap stores each feature's position in featureList. Any later lookup by id
		// therefore returns the same Item instance that is emitted, so story-point sums and the
		// nochild flag set through it appear in the output.
		List<Item> featureList = new ArrayList<Item>(10);
		Map<String, Integer> featureMap = new HashMap<String, Integer>();
		// Children are grouped by parent id in document order, which is sequence order, so stories
		// keep their board order under each feature.
		Map<String, List<Item>> featureUserstoriesMap = new HashMap<String, List<Item>>();
		int featureCount = 0;
		// Maps a team-container id to the id of the feature placed in it. If two features share a
		// team container, the later one in sequence order overwrites the earlier.
		Map<String, String> featureByTCs = new HashMap<String, String>();
		
		/* Loop through all items that are received from board */
		for(DBObject vo : allItems)
		{
			// A failure while building or classifying one document is logged and the loop moves
			// on. If the failure happens after the item was already added to a list, the partly
			// processed item still appears in the output.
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
					// Registering the feature under every team container it occupies lets the
					// second pass find which feature sits in the cell an item link targets. The
					// story points were zeroed just above so the children's sum can be added onto
					// them later.
					if(PropertyValidator.isValid(item.getTeamContainers())){
						for(TeamContainer tc : item.getTeamContainers()){
							featureByTCs.put(tc.getId(), item.getId());
						}
					}
					/* Create a new ArrayList of Item Links for Item Link VO */
					item.setItemLinksVO(new ArrayList<ItemLinkVO>());
					/* Add this flag in case this feature does not have any user stories. */
					item.putLastUpdatedValue("nochild", true);
					
				} else if (PropertyValidator.isValid(item.getParent()) && PropertyValidator.isValid(item.getParent().getId())) {
					// Any item with a parent id is grouped here, whatever its type. Features start
					// with nochild set to true; the flag is switched off in the second pass when a
					// child attaches, and getRowServiceNow uses it to decide whether a feature
					// gets a row of its own.
					String parentId = item.getParent().getId();
						/* check if the index is available, if not add to the map by creating the index */
						if (!featureUserstoriesMap.containsKey(parentId)) {
							featureUserstoriesMap.put(parentId, new ArrayList<Item>());
						}
						/* Create the feature --> List of Stories map */
						featureUserstoriesMap.get(parentId).add(item);
				}
				
				// The raw jiraFieldByKey sub-document, possibly null, is handed to
				// putCustomeValuesAsText together with the session's configured extra fields.
				Map<String, Object> jiraFieldByKey = (Map<String, Object>) vo.get("jiraFieldByKey");
								
				Collection<ItemJiraFieldMap> configFields = null;
				
				/** Checking whether the item is a feature or user story, on the basis of that 
				 * it fetched the values of additional fields from Session Board collection
				 */
				if(Item.Type.Feature.name().equals(item.getType()))
				{
					// Features read the session's feature field list and stories its story list.
					// Items of any other type keep configFields null and skip the text conversion.
					configFields = board.getSession().getAdditionalFieldsValuesFeature();
				}
				if(Item.Type.UserStory.name().equals(item.getType()))
				{
					configFields = board.getSession().getAdditionalFieldsValuesUserStory();
				}
				
				if (PropertyValidator.isValid(configFields)) {
					// Setting the client time zone changes the session's shared field objects in
					// place, so every later item of the board sees the same zone.
					if(board.getSession().getAdditionalFieldsJiraTimeZone() != null){
						/** The additional fields time zone is set on each configured field. */ 
		
						for(ItemJiraFieldMap field : configFields){
							field.setClientTimeZone(board.getSession().getAdditionalFieldsJiraTimeZone());
						}
					}
					/** Puts the values of the additional fields on the item as text. */
					item.putCustomeValuesAsText(jiraFieldByKey, configFields, null);
				}
				
			}catch(Exception exx){
				// getTraceString sends the full stack trace to the log, not just the message.
				LOGGER.error(StringUtils.getTraceString(exx));
			}
		}
		
		// The second pass runs over features only; it resolves feature-to-feature links and emits
		// each feature followed by its stories. A link's target team container is looked up in
		// featureByTCs. If feature A links to team container T and feature B sits in T, an
		// ItemLinkVO carrying the link's id and type and B's title is added to A.
		for(Item item : featureList){
			if (PropertyValidator.isValid(item.getItemLinks())) {
				for (ItemLink it : item.getItemLinks()) {
					if (featureByTCs.containsKey(it.getTargetTeamContainerId())) {
						String linkedFeatureId = featureByTCs.get(it.getTargetTeamContainerId());
						if (featureMap.containsKey(linkedFeatureId)) {
							Integer featureIndex = featureMap.get(linkedFeatureId);
							// featureIndex is the position recorded when the feature was first
							// seen, so featureList.get returns that feature's Item.
							Item linkedFeature = featureList.get(featureIndex);
							if (PropertyValidator.isValid(linkedFeature)) {
								ItemLinkVO linkVo = new ItemLinkVO(it.getId());
								linkVo.setType(it.getType());
								/* Add the feature to Item Links only if it does not already exist */
								if (!item.getItemLinksVO().contains(linkVo)) {
									// Duplicates are detected with ItemLinkVO.equals before the
									// title is set, so two links that compare equal add only one
									// entry.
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
			// Adding the feature before its stories fixes the emitted order: a feature, its
			// stories in sequence order, then the next feature.
			if(featureUserstoriesMap.containsKey(item.getId())){
				List<Item> usList = featureUserstoriesMap.get(item.getId());
				for(Item us : usList){
					/* For each of the user stories replace the parent object */
					if (featureMap.containsKey(us.getParent().getId())) {
						Integer featureIndex = featureMap.get(us.getParent().getId());
						// Replaces the id-only parent stub built by createItemForReport with the
						// full feature, so writers can read the parent's key, title, status and
						// due date. Setting nochild to false on it keeps getRowServiceNow from
						// writing a separate row for this feature.
						us.setParent(featureList.get(featureIndex));
						us.getParent().putLastUpdatedValue("nochild", false);
						/* Add each story to the final board items */
						boardItems.add(us);	
						/* Update feature story points based on respective stories */
						 if(PropertyValidator.isValid(us.getStoryPoints())){
							// Null story points are skipped, so a feature whose stories carry 3, 5
							// and no points ends with 0 + 3 + 5 = 8.
							item.setStoryPoints(us.getStoryPoints() + item.getStoryPoints());
						}
					}
				}
			}
		}
	
		return boardItems;
	}
	
	/**
	 * Rebuilds one Item from its raw document by resolving each DBRef field. The parent becomes an
	 * id-only stub, the status comes from the shared cache or one status query, and the issue type
	 * from the preloaded map. Item links and team containers are fetched with one query each, and
	 * Jira dependencies stay id-only. The map and list arguments are caches owned by
	 * prepareDataForExport and are updated here.
	 */
	private Item createItemForReport(DBObject vo, HashMap<String, Status> statusMapById, ArrayList<String> allStatuses,
			HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks, HashMap<String, String> jiraLinkMapById,
			ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {
		/** MongoTemplate Approach to Fetch with Dbref Object */
		Item parent = null;

		DBRef parentRef = (DBRef) vo.get("parent");

		if (PropertyValidator.isValid(parentRef)) {
			// Only the id is known here. prepareDataForExport later swaps this stub for the full
			// feature when the parent is a feature of the same board.
			parent = new Item(String.valueOf(parentRef.getId()));
		}

		DBRef statusRef = (DBRef) vo.get("status");

		// Starting from an empty Status means an item without a status reference still has a
		// non-null status. Writers that read getStatus().getTitle() therefore get null rather than
		// a NullPointerException.
		Status itemStatus = new Status();
		if (PropertyValidator.isValid(statusRef)) {
			String statusId = String.valueOf(statusRef.getId());
			itemStatus.setId(statusId);
			// On a cache miss the status is read once, and later items with the same status share
			// this Status instance.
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
				// The status is cached even when the query found nothing. A missing status
				// document is therefore queried only once and leaves an id-only Status.
				statusMapById.put(statusId, itemStatus);
				allStatuses.add(statusId);
			} else {
				itemStatus = statusMapById.get(statusId);
			}
		} else {
			LOGGER.debug("Status ref is null for Item :: " + vo.get("_id"));
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");

		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			// An id missing from the map means no issue type; the row builders then fall back on
			// the item's own type.
			issueType = issueTypeMapById.get(issueTypeId);
		}

		ArrayList<ItemLink> itemLinkList = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");

		// Unlike statuses, item links are queried once per reference on every item, with no cache
		// of their contents.
		if (PropertyValidator.isValid(itemLinksRef)) {
			for (DBRef linkRef : itemLinksRef) {
				Query itemLinkQuery = new Query();
				String linkId = String.valueOf(linkRef.getId());

				ItemLink link = new ItemLink();
				link.setId(linkId);

				itemLinkQuery.addCriteria(Criteria.where("_id").is(linkRef.getId()));

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("itemLink")
						.find(itemLinkQuery.getQueryObject());

				// When the itemLink document is missing, an ItemLink carrying only its id is still
				// attached to the item.
				if (dbCursorDomain.hasNext()) {
					
					DBObject itemLinkObject = dbCursorDomain.next();

					link.setStatus((String) itemLinkObject.get("status"));
					link.setDescription((String) itemLinkObject.get("description"));
					link.setSourceTeamContainerId((String) itemLinkObject.get("sourceTeamContainerId"));
					link.setTargetTeamContainerId((String) itemLinkObject.get("targetTeamContainerId"));
					link.setSourceUserStoryId((String) itemLinkObject.get("sourceUserStoryId"));
					link.setTargetUserStoryId((String) itemLinkObject.get("targetUserStoryId"));

					// The dates are cast directly, which relies on the driver returning BSON dates
					// as java.util.Date.
					if (itemLinkObject.get("raisedOn") != null) {
						link.setRaisedOn((Date) itemLinkObject.get("raisedOn"));
					}
					if (itemLinkObject.get("resolvedOn") != null) {
						link.setResolvedOn((Date) itemLinkObject.get("resolvedOn"));
					}

					link.setType((String) itemLinkObject.get("type"));
					link.setTitle((String) itemLinkObject.get("title"));
					
				} 
				
				// Records each link id once, in first-seen order across the whole board.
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
		// Jira dependencies are not fetched; each becomes an ItemJiraDependency holding only its
		// id.
		if (PropertyValidator.isValid(jiraLinksRef)) {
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
			// Each team container is read with its own query. The document must carry both team
			// and container DBRefs, whose ids are then matched against the board's own teams and
			// containers.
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

					// The stored sequence is read as a Double.
					Double sequence = (Double) tcObject.get("sequence");

					Team team = teamMapById.get(String.valueOf(teamRef.getId()));
					Container container = containerMapById.get(String.valueOf(containerRef.getId()));

					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setId(String.valueOf(tcObject.get("_id")));
					teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
					teamContainer.setTeam(team);
					teamContainer.setContainer(container);
					teamContainer.setSequence(sequence);

					// Only team containers whose team and container both belong to this board are
					// kept. An item placed in another board's cells therefore ends up with fewer
					// team containers, or none.
					if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())
							&& PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
						teamContainers.add(teamContainer);
					}
				}

			}
		}

		// The collected status, issue type, parent stub, links and team containers go to the Item
		// constructor along with the raw document.
		Item item = new Item(vo, null, itemStatus, issueType, parent, itemLinkList, jiraLinkList, teamContainers, null);
		
		return item;
	}
	
	/**
	 * Repository-based variant of prepareDataForExport. It walks the board's items in sequence and
	 * emits each feature followed by the children returned by findByParent, setting the feature's
	 * story points to their sum. Feature links are resolved by loading the target team container
	 * and taking the first same-type item of the board placed there. Non-feature items appear only
	 * as children returned by findByParent.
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
		
		// Items of the board come back already ordered by sequence, so features are emitted in
		// board order.
		List<Item> items = itemRepository.findBySessionBoardsInOrderBySequence(boardsList);

		for (Item item : items) {
			if (PropertyValidator.isValid(item.getType()) && "Feature".equals(item.getType())) {
				orderedList.add(item);
				List<Item> childItems = itemRepository.findByParent(item);
				if (PropertyValidator.isValid(childItems)) {
					// Null child entries are filtered out before summing. Children with 2 and 3
					// points give the feature 5, replacing whatever value it stored.
					double cummolativeSum = childItems.stream().filter(Objects::nonNull)
							.mapToDouble(Item::getStoryPoints).sum();
					item.setStoryPoints(cummolativeSum);
					orderedList.addAll(childItems);
				}
				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink iLink : item.getItemLinks()) {
						if (PropertyValidator.isValid(iLink)) {
							String targetTeamCont = iLink.getTargetTeamContainerId();

							// Costs one repository read per link. A missing team container leaves
							// tcList empty and the link is skipped.
							TeamContainer tc = teamContainerRepository.findOne(targetTeamCont);
							List<TeamContainer> tcList = new ArrayList<TeamContainer>();

							if (tc != null) {
								tcList.add(tc);
							}
							List<Item> linkedItems = null;
							if (PropertyValidator.isValid(tcList) && tcList.size() > 0) {
								// Looks for items of the same type as the feature that are on this
								// board and placed in the target cell; the first result supplies
								// the link title.
								linkedItems = itemRepository.findBySessionBoardsInAndTeamContainersInAndType(boardsList,
										tcList, item.getType());
							}
							if (PropertyValidator.isValid(linkedItems)) {
								ItemLinkVO linkVo = new ItemLinkVO(iLink.getId());
								linkVo.setType(iLink.getType());
								/* Add the feature to Item Links only if it does not already exist */
								if (!item.getItemLinksVO().contains(linkVo)) {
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
	

    /**
     * Turns each dependency JSON object into a row map keyed by the CSV header names that
     * exportDepsData uses. A missing or JSON-null key leaves its column blank, and viewType does
     * not change the mapping. From Item and To Item are composed from sprint, "[type]", key and
     * title, each followed by a space. sSprint "S1", sType "Feature", sFeatureKey "AB-1" and
     * sFeature "Login" give "S1 [Feature] AB-1 Login " with a trailing space.
     */
    public List<Map<String, String>> prepareDepsDataForExport(JSONArray depsArr, String viewType) throws Exception {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        try {
            if (PropertyValidator.isValid(depsArr) && depsArr.length() > 0) {
                for (int i = 0; i < depsArr.length(); i++) {
                    JSONObject depsObj = depsArr.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // either leaves the cell empty.
                    if (!depsObj.isNull("depId"))
                        row.put("Id", depsObj.getString("depId"));
                    if (!depsObj.isNull("sTeam"))
                        row.put("From", depsObj.getString("sTeam"));
                    if (!depsObj.isNull("tTeam"))
                        row.put("To", depsObj.getString("tTeam"));
                    String fromFeature = "";
                    // Each part must also pass PropertyValidator.isValid, so a present but invalid
                    // value adds nothing, not even its separator.
                    if (!depsObj.isNull("sSprint") && PropertyValidator.isValid(depsObj.getString("sSprint"))) {
                        fromFeature += depsObj.getString("sSprint");
                        fromFeature += " ";
                    }
                    if (!depsObj.isNull("sType") && PropertyValidator.isValid(depsObj.getString("sType"))) {
                        fromFeature += "[" + depsObj.getString("sType") + "] ";
                    }
                    if (!depsObj.isNull("sFeatureKey") && PropertyValidator.isValid(depsObj.getString("sFeatureKey"))) {
                        fromFeature += depsObj.getString("sFeatureKey");
                        fromFeature += " ";
                    }
                    if (!depsObj.isNull("sFeature") && PropertyValidator.isValid(depsObj.getString("sFeature"))) {
                        fromFeature += depsObj.getString("sFeature");
                        fromFeature += " ";
                    }
                    // The column is set only when at least one part contributed text.
                    if (!"".equals(fromFeature))
                        row.put("From Item", fromFeature);

                    String toFeature = "";
                    if (!depsObj.isNull("tSprint") && PropertyValidator.isValid(depsObj.getString("tSprint"))) {
                        toFeature += depsObj.getString("tSprint");
                        toFeature += " ";
                    }
                    if (!depsObj.isNull("tType") && PropertyValidator.isValid(depsObj.getString("tType"))) {
                        toFeature += "[" + depsObj.getString("tType") + "] ";
                    }
                    if (!depsObj.isNull("tFeatureKey") && PropertyValidator.isValid(depsObj.getString("tFeatureKey"))) {
                        toFeature += depsObj.getString("tFeatureKey");
                        toFeature += " ";
                    }
                    if (!depsObj.isNull("tFeature") && PropertyValidator.isValid(depsObj.getString("tFeature"))) {
                        toFeature += depsObj.getString("tFeature");
                        toFeature += " ";
                    }
                    if (!"".equals(toFeature))
                        row.put("To Item", toFeature);

                    if (!depsObj.isNull("status"))
                        row.put("Status", depsObj.getString("status"));
                    if (!depsObj.isNull("type"))
                        row.put("Link Type", depsObj.getString("type"));
                    // The mere presence of a non-null isTfs, whatever its value, files the text
                    // under "Summary" instead of "Description". "Summary" is the column name in
                    // the header used by exportDepsDataTFS.
                    if (!depsObj.isNull("description")) {
                        if (!depsObj.isNull("isTfs"))
                            row.put("Summary", depsObj.getString("description"));
                        else
                            row.put("Description", depsObj.getString("description"));
                    }
                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("raisedOn"))
                        row.put("Raised On", depsObj.getString("raisedOn"));
                    if (!depsObj.isNull("targetResolutionDate"))
                        row.put("Target Resolution Date", depsObj.getString("targetResolutionDate"));
                    if (!depsObj.isNull("reporter"))
                        row.put("Reporter", depsObj.getString("reporter"));
                    if (!depsObj.isNull("responsible"))
                        row.put("Responsible", depsObj.getString("responsible"));
                    // The rich description goes to the lowercase "description" column, which is
                    // separate from "Description" in the headers.
                    if (!depsObj.isNull("richDescription"))
                        row.put("description", depsObj.getString("richDescription"));
                    orderedList.add(row);
                }
            }
            return orderedList;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }

    /**
     * Same mapping as prepareDepsDataForExport, with the status columns set next to their items.
     * It also stores the raw sSprint, sFeatureKey, sFeature, tSprint and tFeatureKey values under
     * their own keys. Those keys are not header names, so no column shows them, but
     * createDepWorksheetRow reads them to find and colour the matching parts of From Item and To
     * Item.
     */
    public List<Map<String, String>> prepareDepsDataForExcelExport(JSONArray depsArr, String viewType) {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        try {
            if (PropertyValidator.isValid(depsArr) && depsArr.length() > 0) {
                for (int i = 0; i < depsArr.length(); i++) {
                    JSONObject depsObj = depsArr.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    if (!depsObj.isNull("depId"))
                        row.put("Id", depsObj.getString("depId"));
                    if (!depsObj.isNull("sTeam"))
                        row.put("From", depsObj.getString("sTeam"));
                    if (!depsObj.isNull("tTeam"))
                        row.put("To", depsObj.getString("tTeam"));
                    String fromFeature = "";
                    if (!depsObj.isNull("sSprint") && PropertyValidator.isValid(depsObj.getString("sSprint"))) {
                        fromFeature += depsObj.getString("sSprint");
                        fromFeature += " ";
                        // Storing sSprint on its own lets createDepWorksheetRow locate it inside
                        // the composed From Item and render it green and bold.
                        row.put("sSprint", depsObj.getString("sSprint"));
                    }

                    if (!depsObj.isNull("sType") && PropertyValidator.isValid(depsObj.getString("sType"))) {
                        fromFeature += "[" + depsObj.getString("sType") + "] ";
                    }

                    if (!depsObj.isNull("sFeatureKey") && PropertyValidator.isValid(depsObj.getString("sFeatureKey"))) {
                        fromFeature += depsObj.getString("sFeatureKey");
                        fromFeature += " ";
                        // The key is stored on its own for the blue bold highlight applied in the
                        // Excel row.
                        row.put("sFeatureKey", depsObj.getString("sFeatureKey"));
                    }

                    if (!depsObj.isNull("sFeature") && PropertyValidator.isValid(depsObj.getString("sFeature"))) {
                        fromFeature += depsObj.getString("sFeature");
                        fromFeature += " ";
                        row.put("sFeature", depsObj.getString("sFeature"));
                    }
                    if (!"".equals(fromFeature))
                        row.put("From Item", fromFeature);

                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    String toFeature = "";
                    if (!depsObj.isNull("tSprint") && PropertyValidator.isValid(depsObj.getString("tSprint"))) {
                        toFeature += depsObj.getString("tSprint");
                        toFeature += " ";
                        row.put("tSprint", depsObj.getString("tSprint"));
                    }
                    if (!depsObj.isNull("tType") && PropertyValidator.isValid(depsObj.getString("tType"))) {
                        toFeature += "[" + depsObj.getString("tType") + "] ";
                    }
                    if (!depsObj.isNull("tFeatureKey") && PropertyValidator.isValid(depsObj.getString("tFeatureKey"))) {
                        toFeature += depsObj.getString("tFeatureKey");
                        toFeature += " ";
                        row.put("tFeatureKey", depsObj.getString("tFeatureKey"));
                    }
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("tFeature") && PropertyValidator.isValid(depsObj.getString("tFeature"))) {
                        toFeature += depsObj.getString("tFeature");
                        toFeature += " ";
                    }
                    if (!"".equals(toFeature))
                        row.put("To Item", toFeature);

                    if (!depsObj.isNull("status"))
                        row.put("Status", depsObj.getString("status"));
                    if (!depsObj.isNull("type"))
                        row.put("Link Type", depsObj.getString("type"));
                    if (!depsObj.isNull("description")) {
                        if (!depsObj.isNull("isTfs"))
                            row.put("Summary", depsObj.getString("description"));
                        else
                            row.put("Description", depsObj.getString("description"));
                    }
                    if (!depsObj.isNull("raisedOn"))
                        row.put("Raised On", depsObj.getString("raisedOn"));
                    if (!depsObj.isNull("targetResolutionDate"))
                        row.put("Target Resolution Date", depsObj.getString("targetResolutionDate"));
                    if (!depsObj.isNull("reporter"))
                        row.put("Reporter", depsObj.getString("reporter"));
                    if (!depsObj.isNull("responsible"))
                        row.put("Responsible", depsObj.getString("responsible"));
                    if (!depsObj.isNull("richDescription"))
                        row.put("description", depsObj.getString("richDescription"));
                    orderedList.add(row);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return orderedList;
    }

    /**
     * Builds one row map per WSJF item. Feature ID takes the first valid value of jiraKey, tfsId
     * and kendisKey, and Card Type prefers the issue type's title over the raw type. The four
     * score parameters are written under the names the saved WSJF score card gives param1 to
     * param4. The headers and board arguments do not affect the rows.
     */
    public List<Map<String, String>> prepareWsjfDataForExport(List<Item> wsjfDataArr, String headers,
            SessionBoard board) {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        ScoreCard savedScoreCard = null;
        // The score card is read once per export and shared by every row.
        savedScoreCard = scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
        try {
            if (PropertyValidator.isValid(wsjfDataArr)) {
                for (Item wsjfObj : wsjfDataArr) {
                    HashMap<String, String> row = new HashMap<>();
                    if (PropertyValidator.isValid(wsjfObj.getJiraKey()))
                        row.put("Feature ID", wsjfObj.getJiraKey());
                    else if (PropertyValidator.isValid(wsjfObj.getTfsId()))
                        row.put("Feature ID", wsjfObj.getTfsId());
                    else if (PropertyValidator.isValid(wsjfObj.getKendisKey()))
                        row.put("Feature ID", wsjfObj.getKendisKey());
                    if (PropertyValidator.isValid(wsjfObj.getTitle()))
                        row.put("Title", wsjfObj.getTitle());
                    if (PropertyValidator.isValid(wsjfObj.getStatus()) && PropertyValidator.isValid(wsjfObj.getStatus().getTitle()))
                        row.put("Status", wsjfObj.getStatus().getTitle());
                    if (PropertyValidator.isValid(wsjfObj.getIssueType()))
                        row.put("Card Type", wsjfObj.getIssueType().getTitle());
                    else
                        row.put("Card Type", wsjfObj.getType());
                    if (PropertyValidator.isValid(wsjfObj.getStoryPoints()))
                        row.put("Estimate", String.valueOf(wsjfObj.getStoryPoints()));
                    // Each parameter has its own try block. A missing score card, a missing
                    // parameter definition, or a value that is not a String (the cast throws
                    // ClassCastException) is logged and leaves only that one column empty.
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param1")))
                            row.put(savedScoreCard.getParams().get("param1").getName(),
                                    (String) wsjfObj.getScoreParams().get("param1"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param2")))
                            row.put(savedScoreCard.getParams().get("param2").getName(),
                                    (String) wsjfObj.getScoreParams().get("param2"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param3")))
                            row.put(savedScoreCard.getParams().get("param3").getName(),
                                    (String) wsjfObj.getScoreParams().get("param3"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param4")))
                            row.put(savedScoreCard.getParams().get("param4").getName(),
                                    (String) wsjfObj.getScoreParams().get("param4"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    // The score is written through String.valueOf, so a Double of 12.5 appears as
                    // "12.5".
                    if (PropertyValidator.isValid(wsjfObj.getScore()))
                        row.put("WSJF", String.valueOf(wsjfObj.getScore()));
                    orderedList.add(row);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return orderedList;
    }

    /**
     * Writes the prepared rows as an XLS sheet when exportType is 1, and as UTF-8 CSV otherwise.
     * Columns follow the order of the comma-separated headers, and each cell is read from the row
     * map by its header name. Either branch returns the file path, or null after logging any
     * failure.
     */
    @Override
    public String exportSolutionDepsData(String headers, List<HashMap<String, String>> data, int exportType,
            String viewType) {
        if (exportType == 1) {
            String fileName = new Date().getTime() + ".xls";
            String filePath = env.getProperty("temp.file.location") + fileName;
            HSSFWorkbook workbook = null;
            FileOutputStream os = null;
            HSSFSheet worksheet = null;
            HSSFRow row;
            HSSFCell cell;
            int rowIndex = 0;
            int colIndex = 0;
            try {
                os = new FileOutputStream(filePath);
                workbook = new HSSFWorkbook();
                worksheet = workbook.createSheet("Kendis Worksheet");
                row = worksheet.createRow((short) rowIndex++);
                String[] header = headers.split(",");
                for (int i = 0; i < header.length; i++) {
                    cell = row.createCell((short) i);
                    // Every header cell gets its own gold, solid-filled style. Each column is
                    // auto-sized right after its header is written, before any data exists, so
                    // only the header text sets the width.
                    HSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(header[i]);
                    worksheet.autoSizeColumn((short) i);
                }
                // Column widths are in 1/256ths of a character, so 10000 makes columns 1 and 5
                // roughly 39 characters wide, overriding the auto-size just done.
                worksheet.setColumnWidth(1, 10000);
                worksheet.setColumnWidth(5, 10000);

                // One wrap-text style is shared by every data cell rather than created per cell.
                HSSFCellStyle cellStyle = workbook.createCellStyle();
                cellStyle.setWrapText(true);
                for (int j = 0; j < data.size(); j++) {
                    Map<String, String> rowData = data.get(j);
                    colIndex = 0;
                    row = worksheet.createRow((short) rowIndex++);
                    cell = null;
                    for (int k = 0; k < header.length; k++) {
                        cell = row.createCell((short) colIndex++);
                        // A header with no entry in the row map gives a null string, which POI
                        // stores as a blank cell.
                        cell.setCellValue(rowData.get(header[k]));
                        cell.setCellStyle(cellStyle);
                    }
                }
                LOGGER.debug("******** CHECKING EXPORT BYTES BEFORE WRITING************");
                // getBytes is used only for this debug size log.
                LOGGER.debug(workbook.getBytes().length + "");

                workbook.write(os);
                os.flush();
                os.close();
                workbook.close();
                return filePath;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                return null;
            }
        } else {
            ICsvMapWriter writer = null;
            String[] header = headers.split(",");
            String fileName = new Date().getTime() + ".csv";
            // This branch joins the directory and file name with "/", unlike the XLS branch above.
            String filePath = (env.getProperty("temp.file.location") + "/" + fileName);
            try {
                FileOutputStream os = new FileOutputStream(filePath);
                // EXCEL_PREFERENCE writes comma-separated values with double-quote quoting and
                // CRLF line endings.
                writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
                String[] completeHeader = header;
                writer.writeHeader(completeHeader);

                for (int j = 0; j < data.size(); j++) {
                    Map<String, String> rowData = data.get(j);
                    // The map writer emits values in completeHeader order. Map keys that are not
                    // in the header are ignored, and header names missing from the map give empty
                    // fields.
                    writer.write(rowData, completeHeader);
                }
                writer.close();
                os.flush();
                os.close();
                return filePath;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                return null;
            }
        }
    }

    /**
     * Exports a board's items in the requested columns as CSV when exportAs is 0 and as XLS
     * otherwise. The CSV writer reports failure as null. Any exception raised here, including an
     * IOException from writeExcel, ends in the empty string.
     */
    @Override
    public String exportBoardData(String boardId, SessionBoard sessionBoard, int exportAs, String headers) {
        try {
            // The servicenow layout is chosen when the header text contains both "Feature Key" and
            // "Story Key". indexOf matches substrings, so longer names that contain them also
            // count.
            boolean servicenow = false;
            if (headers.indexOf("Feature Key") > -1 && headers.indexOf("Story Key") > -1)
                servicenow = true;
            // Rows come from prepareDataForExport in feature-then-stories order.
            List<Item> orderedList = prepareDataForExport(boardId, sessionBoard);
            if (exportAs == 0)
                return writeCSVFile(headers, orderedList, sessionBoard, servicenow);
            else
                try {
                    return writeExcel(headers, orderedList, sessionBoard, servicenow);
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return "";
    }

    /**
     * The header text depends only on viewType. "jira" gives the status-oriented layout without
     * team columns; any other value gives the team layout with a Description column. The literals
     * match CSV_JIRA_DEPS_HEADER and CSV_DEPS_HEADER. The CSV path lets preparation errors
     * propagate, while the Excel path catches only IOException and then returns "".
     */
    @Override
    public String exportDepsData(JSONArray depsArr, int exportAs, String viewType) throws Exception {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareDepsDataForExport(depsArr, viewType);
            return writeDepsCSVFile(
                    ("jira".equals(viewType))
                            ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                            : "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description",
                    orderedList);
        } else {
            try {
                // The Excel row maps keep the raw sprint and key parts that the rich-text
                // highlighting needs.
                List<Map<String, String>> orderedList = prepareDepsDataForExcelExport(depsArr, viewType);
                return writeDepsExcel(
                        ("jira".equals(viewType))
                                ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                                : "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description",
                        orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    /**
     * Same as exportDepsData, except that the non-jira header names the description column
     * "Summary". That matches rows whose source objects carried isTfs.
     */
    @Override
    public String exportDepsDataTFS(JSONArray depsArr, int exportAs, String viewType) throws Exception {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareDepsDataForExport(depsArr, viewType);
            return writeDepsCSVFile(
                    ("jira".equals(viewType))
                            ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                            : "#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description",
                    orderedList);
        } else {
            try {
                List<Map<String, String>> orderedList = prepareDepsDataForExcelExport(depsArr, viewType);
                return writeDepsExcel(
                        ("jira".equals(viewType))
                                ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                                : "#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description",
                        orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    /**
     * exportAs 0 writes CSV. Any other value writes XLS, where an IOException is logged and ""
     * returned.
     */
    @Override
    public String exportWsjfDataTFS(List<Item> wsjfDataArr, String headers, int exportAs, SessionBoard board) {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareWsjfDataForExport(wsjfDataArr, headers, board);
            return writeWsjfCSVFile(headers, orderedList);
        } else {
            try {
                List<Map<String, String>> orderedList = prepareWsjfDataForExport(wsjfDataArr, headers, board);
                return writeWsjfExcel(headers, orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    /**
     * Comparison reports are written as CSV when exportAs is 0 and as XLS otherwise; an
     * IOException from the XLS writer yields "".
     */
    @Override
    public String exportReportData(int exportAs, List<HashMap<String, Object>> items, List<Item> child,
            Map<String, HashMap<String, Object>> childMap, Report report) {
        if (exportAs == 0) {
            return writeReportsCSVFile(items, child, childMap, report);
        } else {
            try {
                return writeReportExcelFile(items, child, childMap, report);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

	/**
	 * Builds the resync change-log workbook on one sheet, stacking sections from top to bottom.
	 * The sections are a before/after count table, the removed, added and not-updated parents and
	 * children, removed dependencies, objectives whose links changed, and errors. Each section
	 * writer takes the next row index and returns the one after its output, so the order of the
	 * calls is the order of the sections. Every exception is rethrown unchanged.
	 */
	@Override
	public String exportLogData(SessionBoard sessionBoard,HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>> chunks, List<String> errors, HashMap<String, String> requestBody) throws Exception{
		try{
	        int excelRowIndex = 0;
	        Gson gson =new Gson();
			// beforeFEA and beforeUS must be numeric strings in requestBody. A missing or
			// non-numeric value throws NumberFormatException before any output is written.
			Integer beforeFEA = new Integer(requestBody.get("beforeFEA")); 
			Integer beforeUS = new Integer(requestBody.get("beforeUS")); 
			String fileName = new Date().getTime() + ".xls";
			final String filePath = env.getProperty("temp.file.location") + fileName;
			// The output file is created before any content is built.
			FileOutputStream file = new FileOutputStream(filePath);
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet worksheet = workbook.createSheet("Resync Change Log");
			// parseBoolean gives false for a missing value, so the story count row is included
			// unless ignoreChild is "true" in any letter case.
			boolean ignoreChild = Boolean.parseBoolean(requestBody.get("ignoreChild"));

			LinkedHashSet<HashMap<String, ? super Object>> missingFEA = chunks
					.get("missingParent");
			LinkedHashSet<HashMap<String, ? super Object>> missingUS = chunks
					.get("missingChild");
			LinkedHashSet<HashMap<String, ? super Object>> newFEA = chunks
					.get("newParent");
			LinkedHashSet<HashMap<String, ? super Object>> newUS = chunks
					.get("newChild");
			LinkedHashSet<HashMap<String, ? super Object>> unsyncFEA = chunks
					.get("unsyncParent");
			LinkedHashSet<HashMap<String, ? super Object>> unsyncUS = chunks
					.get("unsyncChild");
			// The summary and item groups are written only when the missing and new sets for both
			// parents and children are present. The not-updated sets are read as well, so they
			// must be present too.
			if (missingFEA != null && missingUS != null && newFEA != null && newUS != null) {
				// The after-counts follow from the chunk sizes. With 10 parents before, 2 missing
				// and 3 new, the result is 10 − 2 + 3 = 11 after and a change of +1.
				Integer afterFEA  = beforeFEA - missingFEA.size() + newFEA.size();
				Integer afterUS = beforeUS - missingUS.size() + newUS.size();
				String missingFEATitle = sessionBoard.getSession().getParentItem()
						+ " Count Removed: " + missingFEA.size();
				String missingUSTitle = sessionBoard.getSession().getChildItem()
						+ " Count Removed: " + missingUS.size();
				String newFEATitle = sessionBoard.getSession().getParentItem()
						+ " Count Added: " + newFEA.size();
				String newUSTitle = sessionBoard.getSession().getChildItem()
						+ " Count Added: " + newUS.size();
				String unsyncFEATitle = sessionBoard.getSession().getParentItem()
						+ " Count not Updated: " + unsyncFEA.size();
				String unsyncUSTitle = sessionBoard.getSession().getChildItem()
						+ " Count not Updated: " + unsyncUS.size();
						
				// Each header definition pairs a "value" key, read from every row map, with a
				// "header" caption for the column.
				List<Map<String, String>> innerTable = new ArrayList<Map<String, String>>();
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "title"); put("header", "Items");
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "before");put("header", "Before Sync");;
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "after");put("header", "After Sync");
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{			
						put("value", "change");;put("header", "Change");
					}
				});
				LinkedHashSet<HashMap<String, ? super Object>> counts = new LinkedHashSet<HashMap<String, ? super Object>>();
				// The first row's label is fixed to "# of Feature", whatever parent label the
				// session gives the group titles.
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "# of Feature");;
						put("before", beforeFEA);
						put("after", afterFEA);
						put("change", (afterFEA - beforeFEA));
					}
				});
				// With ignoreChild true, only the story count row is left out. The story groups
				// below are still written when they are non-empty.
				if (!ignoreChild) {
					counts.add(new HashMap<String, Object>() {
						{
							put("title", "# of Story");
							put("before", beforeUS);
							put("after", afterUS);
							put("change", (afterUS - beforeUS));
						}
					});
				}
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "Dependencies");
						// The dependency and objective-link counts are copied as strings from the
						// request, and their change is parsed from them. Both values must be
						// numeric, or NumberFormatException propagates.
						put("before", requestBody.get("beforeDeps"));
						put("after", requestBody.get("afterDeps"));
						put("change", (Integer.parseInt(requestBody.get("afterDeps")) - (Integer.parseInt(requestBody.get("beforeDeps")))));
					}
				});
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "Objectives Links");
						put("before", requestBody.get("beforeOlinks"));
						put("after", requestBody.get("afterOlinks"));
						put("change", (Integer.parseInt(requestBody.get("afterOlinks")) - (Integer.parseInt(requestBody.get("beforeOlinks")))));
					}
				});
				/** write change log file **/
				
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.GOLD.getIndex(), "Change Log", workbook, worksheet, innerTable, counts, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.RED.getIndex(), missingFEATitle, workbook, worksheet, Constants.DEFAULT_HEADERS, missingFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.RED.getIndex(), missingUSTitle, workbook, worksheet, Constants.DEFAULT_HEADERS, missingUS, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), newFEATitle, workbook, worksheet, Constants.DEFAULT_HEADERS, newFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), newUSTitle, workbook, worksheet, Constants.DEFAULT_HEADERS, newUS, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex(), unsyncFEATitle, workbook, worksheet, Constants.DEFAULT_HEADERS, unsyncFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex(), unsyncUSTitle, workbook, worksheet, Constants.DEFAULT_HEADERS, unsyncUS, null, excelRowIndex);    
	        }
			
			String dependencyData = requestBody.get("dependencyData");
			if (PropertyValidator.isValid(dependencyData)) {
				// The dependency list arrives URL-encoded, so it is decoded as UTF-8 before being
				// parsed as a JSON array.
				dependencyData = URLDecoder.decode(dependencyData, "UTF-8");
				JSONArray JSONArray = new JSONArray(dependencyData);
				String viewType = requestBody.get("viewType");
				List<Map<String, String>> despDataMap = prepareDepsDataForExcelExport(JSONArray, viewType);
	        	// Only these six columns are written, and createDepWorksheetRow fills just the
	        	// columns present in headerMap.
	        	String header[] = new String[] { "From", "To", "From Item", "Link Type", "To Item" ,"Status" };
	        	if(PropertyValidator.isValid(despDataMap)) {
	        		// A blank row and a title row precede the header, which createWorkSheetHeaders
	        		// writes at excelRowIndex. createDepWorksheetRow writes at position + 1, so
	        		// passing the header's index puts the first dependency directly under it.
	        		// After n rows, excelRowIndex points at the last written row rather than the
	        		// next free one.
	        		excelRowIndex++;
		            HSSFRow title_heading = worksheet.createRow((short) (excelRowIndex++));
	        		HSSFCell box = title_heading.createCell(0);
	        		box.setCellValue("" + (despDataMap.size()) + " Dependencies removed from the board");
	        		
	        		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(excelRowIndex , header, worksheet, workbook);

	                Map<String, String> headerMap = stringArrayToMap(header);
				    for (Map<String, String> userStory : despDataMap) {
				    	createDepWorksheetRow(headerMap, userStory, excelRowIndex, worksheet, columnPositionMap, workbook);
				        excelRowIndex++;
				    }
	        	}
			}
			// The objectives section runs only when the request carries itemIds. The two
			// increments leave a gap before the section title.
			if(PropertyValidator.isValid(requestBody.get("itemIds"))) {
				excelRowIndex++;
				excelRowIndex++;
				// Each definition pairs a key passed to ObjectiveValue.valueByKey with its column
				// caption.
				List<HashMap<String, String>> objectiveHeader  = new ArrayList<HashMap<String, String>>();
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "name");
						put("header", "Objective Group Name");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "title");
						put("header", "Title");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "plan");
						put("header", "BV Plan");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "actual");
						put("header", "BV Actual");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "type");
						put("header", "Objective Type");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "links");
						put("header", "Linked Items");
					}
				});
				// Setting isResyncing on the caller's board switches writeObjectiveExcelFile into
				// filtering mode, and the flag stays set on that object afterwards.
				sessionBoard.setIsResyncing(Boolean.TRUE);
				// map lets valueByKey resolve references. Each changed item id maps to a stub Item
				// holding only its jiraKey, and each team id maps to its Team.
				HashMap<String , Object> map = new HashMap<>();
				TypeToken<List<String>> T = new TypeToken<List<String>>() {};
			    List<String> itemIds = gson.fromJson(requestBody.get("itemIds"), T.getType());
			    TypeToken<Map<String , String>> T2 = new TypeToken<Map<String , String>>() {};
			    // jiraKeyByItemId must be supplied alongside itemIds; without it the lookup below
			    // throws NullPointerException.
			    Map<String , String> jiraKeyByItemId = gson.fromJson(requestBody.get("jiraKeyByItemId"), T2.getType());
			    for(int i = 0 ; i < itemIds.size() ; i++) {
			    	Item jiraKeyItem = new Item();
			    	jiraKeyItem.setJiraKey(jiraKeyByItemId.get(itemIds.get(i)));
			    	map.put(itemIds.get(i), jiraKeyItem);
			    }
			    if(PropertyValidator.isValid(sessionBoard.getTeams())) {
				    for(int i = 0 ; i < sessionBoard.getTeams().size() ; i++) {
				    	map.put(sessionBoard.getTeams().get(i).getId(), sessionBoard.getTeams().get(i));
				    }	
			    }
				HSSFRow title_heading = worksheet.createRow((short) (excelRowIndex++));
        		HSSFCell box = title_heading.createCell(0);
        		box.setCellValue(" Objectives with Impact on Links " );
        		// The returned index is the row after the last objective. When nothing matched and
        		// the title and header were removed, it is the old header position instead.
        		excelRowIndex = writeObjectiveExcelFile(excelRowIndex, worksheet, workbook, sessionBoard, map, objectiveHeader);
			}
			// Errors carried in the request, when valid, replace the passed list; otherwise the
			// passed list is used.
			if (PropertyValidator.isValid(errors) || PropertyValidator.isValid(requestBody.get("errors"))) {
				TypeToken<List<String>> T = new TypeToken<List<String>>() {};
				// keep the passed errors when the request carries none
				if (PropertyValidator.isValid(requestBody.get("errors"))) {
					errors = gson.fromJson(requestBody.get("errors"), T.getType());
				}
				List<Map<String, String>> errorHeader  = new ArrayList<Map<String, String>>();
				errorHeader.add(new HashMap<String, String>() {
					{
						put("value", "message");
						put("header", "Message");
					}
				});
				errorHeader.add(new HashMap<String, String>() {
					{
						put("value", "detail");
						put("header", "Detail");
					}
				});
				// writeItemLogFile splits each error string into Message and Detail columns. Its
				// returned index is not needed because nothing follows this section.
				writeItemLogFile(HSSFColor.HSSFColorPredefined.RED.getIndex(), "Jira Errors", workbook, worksheet, errorHeader, null, errors, excelRowIndex);
	        }
			// Only columns that have a cell in row 0 are sized. When the summary was written, that
			// row holds just the "Change Log" title in column 0.
			autoSizeColumns(worksheet, 0);
			workbook.write(file);
			file.flush();
			file.close();
			return filePath;
		}catch(JSONException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * When additional fields are enabled, appends one column per configured Jira field and maps
	 * each field id to its display name in headerMap. Row builders use that mapping to turn an
	 * item's jiraFieldTextByKey keys into column names. Definitions are looked up for the first
	 * ALM configuration's account, and the new columns follow the repository's result order.
	 * Header [Key, Summary] plus a field named "Team Lead" gives [Key, Summary, Team Lead].
	 */
	private String[] putJiraFieldsHeader(String header[], Map<String, String> headerMap, SessionBoard sessionBoard) {
		if (Boolean.TRUE.equals(sessionBoard.getSession().getAdditionalFieldsEnabled())) {
			boolean added = false;
			Set<ItemJiraFieldMap> extraFields = sessionBoard.getSession().combineAdditionalFields(null,
					null, true, null);
			// Only the first ALM configuration is used, so the session must have at least one.
			String almAccountId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> jiraIds = new ArrayList<>();
			for (ItemJiraFieldMap field : extraFields) {
				jiraIds.add(field.getKey());
			}
			List<JiraField> jiraFields = jiraFieldRepository.findByJiraIdInAndAlmAccountId(jiraIds, almAccountId);
			String[] newHeaders = new String[jiraFields.size()];
			for(int i = 0 ; i < jiraFields.size() ; i++) {
				headerMap.put(jiraFields.get(i).getJiraId(), jiraFields.get(i).getName());
				newHeaders[i] = jiraFields.get(i).getName();
				added = true;
			}
			// When no definitions are found, the original array is returned unchanged.
			if(added) {
				header = (String[]) ArrayUtils.addAll(header, newHeaders);
			}
		}
		return header;
	}

	// returns null when the default layout has no Kendis custom fields
	private String[] putKendisFieldsHeader(String header[], Map<String, String> headerMap) {
		// Each custom field of the default card layout becomes one column titled by the field. Its
		// id is mapped to that title in headerMap, so values stored on items under the field id
		// are written under the title.
		Map<String, Object> customFieldObj = customFieldService.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode());
		if(PropertyValidator.isValid(customFieldObj)) {
			@SuppressWarnings("unchecked")
			List<Fields> fields = (List<Fields>)customFieldObj.get("fields");
			if(PropertyValidator.isValid(fields)) {
				String[] newHeaders = new String[fields.size()];
				for(int i = 0 ; i < fields.size() ; i++) {
					headerMap.put(fields.get(i).getId(), fields.get(i).getTitle());
					newHeaders[i] = fields.get(i).getTitle();
				}
				header = (String[]) ArrayUtils.addAll(header, newHeaders);
				return header;
			}
		}
		return null;

	}

	/**
	 * Writes the board rows as UTF-8 CSV. The columns are the requested headers, then Jira field
	 * columns (left out in the servicenow layout), then custom-field columns. Position numbers
	 * start at 1 and advance only for rows actually produced. Returns null after logging when the
	 * file cannot be written.
	 */
	private String writeCSVFile(String headers, List<Item> features, SessionBoard sessionBoard, boolean servicenow) {
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		Map<String, String> headerMap =  stringArrayToMap(header);
		if(!servicenow) {
			header = putJiraFieldsHeader(header, headerMap, sessionBoard);
		}
		// Custom-field columns are appended after the Jira columns. A null result means the header
		// stays as already built.
		String[] kendisFieldsHeader = putKendisFieldsHeader(header, headerMap);
		if(kendisFieldsHeader != null) {
			header = kendisFieldsHeader;
		}
		try{
			String fileName = new Date().getTime() + ".csv";
			// This writer inserts "/" between the directory and the file name.
			String filePath = env.getProperty("temp.file.location") + "/"+ fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			// completeHeader fixes the column order and is the list of names the writer looks up
			// in each row map.
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(features)){
				for(Item item : features){
					HashMap<String, ? super Object> rowData =  null;
					// getRowServiceNow returns null for a feature that has stories, because each
					// story row already carries its feature's columns.
					if(servicenow) {
						rowData = getRowServiceNow(headerMap, item, i, sessionBoard);
					}else {
						rowData = exportItemsCSVRow(headerMap, item, i, sessionBoard);
					}
					if(rowData != null) {
						i++;
						try{
							// A failure on one row is logged, and the remaining rows are still
							// written. The position counter has already advanced for the failed
							// row.
							writer.write(rowData, completeHeader);
						}catch(Exception e){
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Writes dependency rows as UTF-8 CSV. The "#" column is filled here by putting a 1-based
	 * counter into each row map, so the caller's maps are changed. Returns null after logging if
	 * the file cannot be written.
	 */
	private String writeDepsCSVFile(String headers, List<Map<String, String>> despDataMap){
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		try{
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> row : despDataMap){
					row.put("#", ""+ i++);
					try{
						writer.write(row, completeHeader);
					}catch(Exception e){
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Same layout as writeDepsCSVFile for WSJF rows. "#" is a 1-based counter written into each
	 * map, and every other column is read from the map by its header name.
	 */
	private String writeWsjfCSVFile(String headers, List<Map<String, String>> despDataMap){
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		try{
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> row : despDataMap){
					row.put("#", ""+ i++);
					try{
						writer.write(row, completeHeader);
					}catch(Exception e){
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Writes WSJF rows as XLS: headers in row 0 through createWorkSheetHeaders, and each row at
	 * its position + 1. Columns are then sized from the header row. An IOException while opening
	 * or writing the file propagates to exportWsjfDataTFS.
	 */
	public String writeWsjfExcel(String headers, List<Map<String, String>> despDataMap) throws IOException{			
			String[] header = headers.split(",");
			Map<String, String> headerMap =  stringArrayToMap(header);
			String fileName = new Date().getTime() + ".xls";
			final String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream file = new FileOutputStream(filePath);
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet worksheet = workbook.createSheet("Wsjf Worksheet");
			int position_index = 0;

			Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> userStory : despDataMap){
					createWsjfWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap, workbook);
					position_index++;
				}			
			}
			autoSizeColumns(worksheet, 0);
			workbook.write(file);
			file.flush();
			file.close();
			return filePath;
	}

	/**
	 * Maps each name to itself, so row builders can test whether a column was requested with
	 * headerMap.get(name) and use the result as the output key. Entries added later for Jira or
	 * custom fields map an id to a display name instead. Duplicate names collapse into one entry.
	 */
	private Map<String, String> stringArrayToMap(String[] arr) {
		Map<String, String> hashMap = new HashMap<String, String>();
		if(PropertyValidator.isValid(arr)) {
			for(String val : arr) {
				hashMap.put(val, val);
			}
		}
		return hashMap;
	}

	/**
	 * Builds one CSV row for an item as a map from column name to value. headerMap.get(name)
	 * yields the name when the column was requested and null otherwise. Several values are put
	 * without that check and land under a null key, which the CSV writer never reads because it
	 * looks values up only by header name. Any exception returns null, and writeCSVFile then skips
	 * the item.
	 */
	private HashMap<String, ? super Object> exportItemsCSVRow(Map<String, String> headerMap, Item item, int position, SessionBoard sessionBoard) throws IOException {
		try {
			HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
			String typeText = "Feature";
			// Position 0 is never written; writeCSVFile starts counting at 1.
			if (PropertyValidator.isValid(headerMap.get("Position")) && position != 0) {
				rowData.put(headerMap.get("Position"), position);
			}
			if (PropertyValidator.isValid(headerMap.get("Type"))) {
				// UserStory shows as "Story", an enabler as "Enabler", and anything else as
				// "Feature".
				if ("UserStory".equals(item.getType())) {
					typeText = "Story";
				} else if (item.getIsEnabler() != null && item.getIsEnabler()) {
					typeText = "Enabler";
				} else {
					typeText = "Feature";
				}
				rowData.put(headerMap.get("Type"), typeText);
			}
			if (PropertyValidator.isValid(headerMap.get("Key"))) {
				// The key prefers tfsId and falls back to the Jira key, which may be null.
				if (PropertyValidator.isValid(item.getTfsId())) {
					rowData.put(headerMap.get("Key"), item.getTfsId());
				} else {
					rowData.put(headerMap.get("Key"), item.getJiraKey());
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Summary"))) {
				if (PropertyValidator.isValid(item.getTitle()) && item.getTitle() != null)
					rowData.put(headerMap.get("Summary"), item.getTitle());
				else
					rowData.put(headerMap.get("Summary"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Parent Key"))) {
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getTfsId()))
						rowData.put(headerMap.get("Parent Key"), item.getParent().getTfsId());
					else
						rowData.put(headerMap.get("Parent Key"), item.getParent().getJiraKey());

					// Parent Title is written whenever Parent Key is requested, so both columns
					// must be requested together for the title to show.
					rowData.put(headerMap.get("Parent Title"), item.getParent().getTitle());
				} else {
					rowData.put(headerMap.get("Parent Key"), "");
					rowData.put(headerMap.get("Parent Title"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Session Board"))) {
				if (PropertyValidator.isValid(sessionBoard)) {
					// When a board is given, its session title is used for every row. Only without
					// a board is the item's own first session board consulted.
					rowData.put(headerMap.get("Session Board"), sessionBoard.getSession().getTitle());
				} else if (sessionBoard == null && item.getSessionBoards() != null && item.getSessionBoards().size() > 0 && item.getSessionBoards().get(0).getSession() != null){
					rowData.put(headerMap.get("Session Board"), item.getSessionBoards().get(0).getSession().getTitle());
				} else {
					rowData.put(headerMap.get("Session Board"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Story Points"))) {
				// Story points are written as the Double itself, which the CSV writer renders with
				// toString, for example 8.0.
				rowData.put(headerMap.get("Story Points"), item.getStoryPoints());
			} else {
				rowData.put(headerMap.get("Story Points"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Created by"))) {
				if (PropertyValidator.isValid(item.getCreatedBy()) && item.getCreatedBy() != null) {
					rowData.put(headerMap.get("Created by"), item.getCreatedBy());
				} else {
					rowData.put(headerMap.get("Created by"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Created on"))) {
				if (PropertyValidator.isValid(item.getCreatedOn()) && item.getCreatedOn() != null) {
					rowData.put(headerMap.get("Created on"), item.getCreatedOn());
				} else
					rowData.put(headerMap.get("Created on"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Updated by"))) {
				if (PropertyValidator.isValid(item.getUpdatedBy()) && item.getUpdatedBy() != null) {
					rowData.put(headerMap.get("Updated by"), item.getUpdatedBy());
				} else
					rowData.put(headerMap.get("Updated by"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Updated on"))) {
				if (PropertyValidator.isValid(item.getUpdatedOn()) && item.getUpdatedOn() != null) {
					rowData.put(headerMap.get("Updated on"), item.getUpdatedOn());
				} else
					rowData.put(headerMap.get("Updated on"), "");
			}
			// Titles are collected in HashSets, so duplicates collapse and the joined order is not
			// board order. Containers S1, S1 and S2 produce S1 and S2 once each, separated by a
			// comma.
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				Set<String> sprintTitles = new HashSet<String>();
				Set<String> teamTitles = new HashSet<String>();
				for (TeamContainer teamCont : item.getTeamContainers()) {
					if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
						sprintTitles.add(teamCont.getContainer().getTitle());
						teamTitles.add(teamCont.getTeam().getTitle());
					}
				}
				// These two keys are put without checking the header. When neither column is
				// requested, the values sit under a null key and are never written.
				rowData.put(headerMap.get("Sprints"), sprintTitles.stream().collect(Collectors.joining(",")));
				rowData.put(headerMap.get("Teams"), teamTitles.stream().collect(Collectors.joining(",")));
			} else {
				rowData.put(headerMap.get("Sprints"), "");
				rowData.put(headerMap.get("Teams"), "");
			}
			if (PropertyValidator.isValid(item.getItemLinksVO())) {
				Set<String> linkedTitles = new HashSet<String>();
				for (ItemLinkVO linkedItem : item.getItemLinksVO()) {
					// Each linked feature appears as "type - title", built from the ItemLinkVOs
					// added in prepareDataForExport.
					linkedTitles.add(linkedItem.getType() + " - " + linkedItem.getTitle());
				}
				rowData.put(headerMap.get("Linked Items"), linkedTitles.stream().collect(Collectors.joining(",")));
			} else {
				rowData.put(headerMap.get("Linked Items"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
				// Due dates use the shared export format. The created and updated dates above are
				// written as Date objects, which the CSV writer prints through toString.
				if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null)
					rowData.put(headerMap.get("Due Date"), formatExportDate(item.getDueDate()));
				else
					rowData.put(headerMap.get("Due Date"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Status"))) {
				if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null)
					rowData.put(headerMap.get("Status"), item.getStatus().getTitle());
				else
					rowData.put(headerMap.get("Status"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Wsjf Score"))) {
				if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
					rowData.put(headerMap.get("Wsjf Score"), item.getScore());
				} else
					rowData.put(headerMap.get("Wsjf Score"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
				// Card Type prefers the issue type's title. Without one, stories show "Story" and
				// every other type shows "Feature".
				if (PropertyValidator.isValid(item.getIssueType()) && item.getIssueType().getId() != null)
					rowData.put(headerMap.get("Card Type"), item.getIssueType().getTitle());
				else if ("UserStory".equals(item.getType()))
					rowData.put(headerMap.get("Card Type"), "Story");
				else
					rowData.put(headerMap.get("Card Type"), "Feature");
			}
			// Keys of jiraFieldTextByKey are Jira field ids, and headerMap holds them only after
			// putJiraFieldsHeader. The value is written under the field's display name.
			if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
				Set<String> keys = item.getJiraFieldTextByKey().keySet();
				for (String key:keys) {
					 if (headerMap.containsKey(key)) {
						 if (PropertyValidator.isValid(item.getJiraFieldTextByKey().get(key)))
							 rowData.put(headerMap.get(key), item.getJiraFieldTextByKey().get(key));
						 else
							 rowData.put(headerMap.get(key), "");
					 }
				}
			}
			// Custom field values are keyed by field id and written under the field title from
			// putKendisFieldsHeader. A String is stripped of HTML tags, and a List becomes its
			// entries' titles joined by ", ", for example "A, B". Any other value is read as a map
			// and shows its title, else its fullName, else "name : url".
			if (PropertyValidator.isValid(item.getFields())) {
				Set<String> keys = item.getFields().keySet();
				for (String key:keys) {
					 if (headerMap.containsKey(key)) {
						 if (PropertyValidator.isValid(item.getFields().get(key))) {
							 if (item.getFields().get(key) instanceof String) {
								 String str = (String) item.getFields().get(key);
								 // Tags are removed first, then each &nbsp; becomes a newline. For
								 // example, "<p>a</p>&nbsp;b" becomes "a" and "b" on two lines.
								 str = str.replaceAll("<[^>]*>", "");
								 str = str.replaceAll("&nbsp;", "\n");  /*Use &nbsp; tag for new line break*/
						    	 rowData.put(headerMap.get(key), str);
							 } else if (item.getFields().get(key) instanceof List<?>) {
								 ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
								 String str = "";
								 for (int i=0; i<objs.size(); i++) {
									 Map<String, Object> obj = objs.get(i);
									 str += obj.get("title");
									 if (i<objs.size()-1) {
										 str += ", ";
									 }
								 }
								 rowData.put(headerMap.get(key), str);
							 } else if (item.getFields().get(key) instanceof Object) {
								 HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								 if (PropertyValidator.isValid(obj.get("title"))) {
									 rowData.put(headerMap.get(key), obj.get("title"));
								 } else if (PropertyValidator.isValid(obj.get("fullName"))) {
									 rowData.put(headerMap.get(key), obj.get("fullName"));
								 } else if (PropertyValidator.isValid(obj.get("name"))) {
									 String str = (String) obj.get("name");
									 String url = "";
									 if (PropertyValidator.isValid(obj.get("url")))
										 url = (String) obj.get("url");
						    		 // A name without a url prints as "name : " with nothing after
						    		 // the colon.
						    		 rowData.put(headerMap.get(key), str + " : " + url);
								 }
							 }
						 } else {
							 rowData.put(headerMap.get(key), "");
						 }
					 }
				}
			}
			// Iteration and Area Path come from the tfsIterationPath and tfsAreaPath fields and
			// are blank for items without them.
			if (PropertyValidator.isValid(headerMap.get("Iteration"))) {
				if (PropertyValidator.isValid(item.getTfsIterationPath()))
					rowData.put(headerMap.get("Iteration"), item.getTfsIterationPath());
				else
					rowData.put(headerMap.get("Iteration"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Area Path"))) {
				if (PropertyValidator.isValid(item.getTfsAreaPath()))
					rowData.put(headerMap.get("Area Path"), item.getTfsAreaPath());
				else
					rowData.put(headerMap.get("Area Path"), "");
			}

			return rowData;
		} catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
		return null;
	}

	/**
	 * Builds one row in the servicenow layout, where each story row also carries its feature's
	 * key, link, summary, status and due date. Every column starts as "", so values not set below
	 * export as empty fields. Returns null for a feature that has stories, so only childless
	 * features get a row of their own.
	 */
	private HashMap<String, ? super Object> getRowServiceNow(Map<String, String> headerMap, Item item, int position, SessionBoard sessionBoard) throws IOException {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put(headerMap.get("Feature Key"),"");
		rowData.put(headerMap.get("Feature Link"),"");
		rowData.put(headerMap.get("Feature Summary"),"");
		rowData.put(headerMap.get("Feature Status"),"");
		rowData.put(headerMap.get("Feature Due Date"),"");
		rowData.put(headerMap.get("Story Key"),"");
		rowData.put(headerMap.get("Story Link"),"");
		rowData.put(headerMap.get("Story Summary"),"");
		rowData.put(headerMap.get("Story Status"),"");
		rowData.put(headerMap.get("Story Points"),"");
		rowData.put(headerMap.get("Team Name"),"");
		rowData.put(headerMap.get("Sprint Name"),"");
		rowData.put(headerMap.get("Wsjf Score"),"");

		// Only stories get a parent set by prepareDataForExport. For a top-level item the nochild
		// flag decides: it is true for a feature no story attached to, and false once one did.
		if (item.getParent() == null) {
			if (Boolean.TRUE.equals(item.getLastUpdatedValue("nochild"))) {
				// Keys prefer kendisKey and fall back to jiraKey, unlike the regular rows, which
				// prefer tfsId.
				rowData.put(headerMap.get("Feature Key"), PropertyValidator.isValid(item.getKendisKey()) ? item.getKendisKey() : item.getJiraKey());
				rowData.put(headerMap.get("Feature Link"), item.getExternalReferenceURL());
				rowData.put(headerMap.get("Feature Summary"), item.getTitle());
				// Items from prepareDataForExport always carry a Status object, so its title is
				// read without a null check.
				rowData.put(headerMap.get("Feature Status"), item.getStatus().getTitle());
				rowData.put(headerMap.get("Wsjf Score"), item.getScore());
				if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null)
					rowData.put(headerMap.get("Feature Due Date"), formatExportDate(item.getDueDate()));
				else
					rowData.put(headerMap.get("Feature Due Date"), "");
			} else {
				return null;
			}
				
		}
		else {
			// The parent here is the full feature swapped in by prepareDataForExport, so its
			// status and keys are available.
			rowData.put(headerMap.get("Feature Key"),PropertyValidator.isValid(item.getParent().getKendisKey()) ? item.getParent().getKendisKey() : item.getParent().getJiraKey());
			rowData.put(headerMap.get("Feature Link"),item.getParent().getExternalReferenceURL());
			rowData.put(headerMap.get("Feature Summary"),item.getParent().getTitle());
			rowData.put(headerMap.get("Feature Status"),item.getParent().getStatus().getTitle());
			if (PropertyValidator.isValid(item.getParent().getDueDate()) && item.getParent().getDueDate() != null)
				rowData.put(headerMap.get("Feature Due Date"), formatExportDate(item.getParent().getDueDate()));
			else
				rowData.put(headerMap.get("Feature Due Date"), "");
			rowData.put(headerMap.get("Story Key"),PropertyValidator.isValid(item.getKendisKey()) ? item.getKendisKey() : item.getJiraKey());
			rowData.put(headerMap.get("Story Link"),item.getExternalReferenceURL());
			rowData.put(headerMap.get("Story Summary"),item.getTitle());
			rowData.put(headerMap.get("Story Status"),item.getStatus().getTitle());
			rowData.put(headerMap.get("Story Points"),item.getStoryPoints());
			rowData.put(headerMap.get("Wsjf Score"), item.getScore());
		}
		
		// Team and sprint names are deduplicated through HashSets, so their joined order is not
		// fixed.
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			Set<String> sprintTitles = new HashSet<String>();
			Set<String> teamTitles = new HashSet<String>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			rowData.put(headerMap.get("Team Name"), teamTitles.stream().collect(Collectors.joining(",")));
			rowData.put(headerMap.get("Sprint Name"), sprintTitles.stream().collect(Collectors.joining(",")));
		}
		
		// Custom fields use the same conversion as exportItemsCSVRow. Jira field columns are not
		// added in this layout.
		if (PropertyValidator.isValid(item.getFields())) {
			Set<String> keys = item.getFields().keySet();
			for (String key:keys) {
				 if (headerMap.containsKey(key)) {
					 if (PropertyValidator.isValid(item.getFields().get(key))) {
						 if (item.getFields().get(key) instanceof String) {
							 String str = (String) item.getFields().get(key);
							 str = str.replaceAll("<[^>]*>", "");
							 str = str.replaceAll("&nbsp;", "\n");  /*Use &nbsp; tag for new line break*/
					    	 rowData.put(headerMap.get(key), str);
						 } else if (item.getFields().get(key) instanceof List<?>) {
							 ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
							 String str = "";
							 for (int i=0; i<objs.size(); i++) {
								 Map<String, Object> obj = objs.get(i);
								 str += obj.get("title");
								 if (i<objs.size()-1) {
									 str += ", ";
								 }
							 }
							 rowData.put(headerMap.get(key), str);
						 } else if (item.getFields().get(key) instanceof Object) {
							 HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
							 if (PropertyValidator.isValid(obj.get("title"))) {
								 rowData.put(headerMap.get(key), obj.get("title"));
							 } else if (PropertyValidator.isValid(obj.get("fullName"))) {
								 rowData.put(headerMap.get(key), obj.get("fullName"));
							 } else if (PropertyValidator.isValid(obj.get("name"))) {
								 String str = (String) obj.get("name");
								 String url = "";
								 if (PropertyValidator.isValid(obj.get("url")))
									 url = (String) obj.get("url");
					    		 rowData.put(headerMap.get(key), str + " : " + url);
							 }
						 }
					 } else {
						 rowData.put(headerMap.get(key), "");
					 }
				 }
			}
		}	
		return rowData;
	}

	/**
	 * Writes one XLS row for an item at position + 1, leaving row 0 to the headers, and places
	 * cells at the indices from createWorkSheetHeaders. Most blocks first check that the column
	 * was requested, because columnPositionMap.get returns null for an absent name and unboxing it
	 * throws. The Sprints, Teams and Linked Items blocks have no such check, so those columns must
	 * be present whenever an item has team containers or links.
	 */
	public void createItemWorksheetRow(Map<String, String> headerMap, Item item,
			int position, HSSFSheet worksheet, Map<String, Integer> columnPositionMap, SessionBoard sessionBoard) {
		HSSFRow row = worksheet.createRow((short) position + 1);
		if (PropertyValidator.isValid(headerMap.get("Position"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Position").intValue());
			// Position shows position + 1, so the first data row is numbered 1.
			cell.setCellValue(position + 1);
		}
		if (PropertyValidator.isValid(headerMap.get("Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Type").intValue());

			String typeText;
			if ("UserStory".equals(item.getType())) {
				typeText = "Story";
			} else if ((item.getIsEnabler() != null) && (item.getIsEnabler())) {
				typeText = "Enabler";
			} else {
				typeText = "Feature";
			}
			cell.setCellValue(typeText);
		}
		if (PropertyValidator.isValid(headerMap.get("Key"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Key").intValue());
			if (PropertyValidator.isValid(item.getTfsId())) {
				cell.setCellValue(item.getTfsId());
			} else {
				cell.setCellValue(item.getJiraKey());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Summary"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Summary").intValue());
			if ((PropertyValidator.isValid(item.getTitle())) && (item.getTitle() != null)) {
				cell.setCellValue(item.getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Parent Key"))) {
			if (PropertyValidator.isValid(item.getParent())) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Parent Key").intValue());
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getTfsId())) {
						cell.setCellValue(item.getParent().getTfsId());
					} else if (item.getParent().getJiraKey() != null) {
						cell.setCellValue(item.getParent().getJiraKey());
					}
				}
				// Parent Title must be a column whenever Parent Key is, because its index is
				// looked up without a check.
				cell = row.createCell((short) columnPositionMap.get("Parent Title").intValue());
				if ((PropertyValidator.isValid(item.getParent()))
						&& (item.getParent().getTitle() != null)) {
					cell.setCellValue(item.getParent().getTitle());
				}
			}
		}
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			Set<String> sprintTitles = new HashSet<String>();
			Set<String> teamTitles = new HashSet<String>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if ((teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null)) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Sprints").intValue());
			cell.setCellValue(sprintTitles.stream().collect(Collectors.joining(",")));
			cell = row.createCell((short) columnPositionMap.get("Teams").intValue());
			cell.setCellValue(teamTitles.stream().collect(Collectors.joining(",")));
		}
		if (PropertyValidator.isValid(item.getItemLinksVO())) {
			Set<String> linkedTitles = new HashSet<String>();
			for (ItemLinkVO linkedItem : item.getItemLinksVO()) {
				linkedTitles.add(linkedItem.getType() + " - " + linkedItem.getTitle());
			}
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Linked Items").intValue());
			cell.setCellValue(linkedTitles.stream().collect(Collectors.joining(",")));
		}
		// The Due Date cell is created again in a later block with the same formatted value;
		// createCell replaces the existing cell at that index.
		if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
			if ((PropertyValidator.isValid(item.getDueDate())) && (item.getDueDate() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Due Date").intValue());
				cell.setCellValue(formatExportDate(item.getDueDate()));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Status"))) {
			if ((PropertyValidator.isValid(item.getStatus())) && (item.getStatus().getTitle() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
				cell.setCellValue(item.getStatus().getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Wsjf Score"))) {
			if ((PropertyValidator.isValid(item.getScore())) && (item.getScore() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
				// Score and story points are stored as numeric cells, unlike the CSV path, which
				// writes object text.
				cell.setCellValue(item.getScore().doubleValue());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Session Board"))) {
			if (PropertyValidator.isValid(sessionBoard)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Session Board").intValue());
				cell.setCellValue(sessionBoard.getSession().getTitle());
			} else if ((sessionBoard == null) && item.getSessionBoards() != null && item.getSessionBoards().size() > 0
					&& item.getSessionBoards().get(0).getSession() != null) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Session Board").intValue());
				cell.setCellValue(item.getSessionBoards().get(0).getSession().getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Description").intValue());
			if (PropertyValidator.isValid(item.getDescription())
					&& (item.getDescription() != null)) {
				cell.setCellValue(item.getDescription());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Story Points"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Story Points").intValue());
			if (PropertyValidator.isValid(item.getStoryPoints()) && (item.getStoryPoints() != null)) {
				cell.setCellValue(item.getStoryPoints().doubleValue());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Due Date").intValue());
			if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null) {
				cell.setCellValue(formatExportDate(item.getDueDate()));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Created by"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Created by").intValue());
			if (PropertyValidator.isValid(item.getCreatedBy()) && item.getCreatedBy() != null) {
				cell.setCellValue(item.getCreatedBy());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Created on"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Created on").intValue());
			if (PropertyValidator.isValid(item.getCreatedOn()) && item.getCreatedOn() != null) {
				// Created and updated dates are written with Date.toString rather than the shared
				// export format.
				cell.setCellValue(item.getCreatedOn().toString());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Updated on"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Updated on").intValue());
			if (PropertyValidator.isValid(item.getUpdatedOn()) && item.getUpdatedOn() != null) {
				cell.setCellValue(item.getUpdatedOn().toString());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Updated by"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Updated by").intValue());
			if (PropertyValidator.isValid(item.getUpdatedBy()) && item.getUpdatedBy() != null) {
				cell.setCellValue(item.getUpdatedBy());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Card Type").intValue());
			if ((PropertyValidator.isValid(item.getIssueType()))
					&& (item.getIssueType().getId() != null)) {
				cell.setCellValue(item.getIssueType().getTitle());
			} else if (("UserStory".equals(item.getType()))) {
				// A story without an issue type gets an empty Card Type cell here, whereas the CSV
				// row writes "Story".
				cell.setCellValue("");
			} else {
				cell.setCellValue("Feature");
			}
		}

		if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
			Set<String> keys = item.getJiraFieldTextByKey().keySet();

			for (String key : keys) {
				if (headerMap.containsKey(key)) {
					// A Jira field is written only when its display name is one of the header
					// columns.
					if (columnPositionMap.containsKey(headerMap.get(key))) {
						HSSFCell cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if ((PropertyValidator.isValid(item.getJiraFieldTextByKey().get(key)))) {
							cell.setCellValue(item.getJiraFieldTextByKey().get(key));
						} else {
							cell.setCellValue("");
						}
					}
				}
			}
		}
		if (PropertyValidator.isValid(item.getFields())) {
			Set<String> keys = item.getFields().keySet();

			for (String key : keys) {
				if (headerMap.containsKey(key)) {
					if (columnPositionMap.containsKey(headerMap.get(key))) {
						// Custom fields follow the same conversion as the CSV rows: a String, a
						// List of titled maps, or a single map.
						HSSFCell cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if ((PropertyValidator.isValid(item.getFields().get(key)))) {
							if (item.getFields().get(key) instanceof String) {
								String str = (String) item.getFields().get(key);
								// strip HTML tags from rich-text field values
								str = str.replaceAll("<[^>]*>", "");
								// This runs after tag stripping, so "<p>a</p>&nbsp;b" becomes "a"
								// then a line break then "b".
								str = str.replaceAll("&nbsp;", "\n");
								cell.setCellValue(str);
							} else if (item.getFields().get(key) instanceof List) {
								ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item
										.getFields().get(key);
								String str = "";
								for (int i = 0; i < objs.size(); i++) {
									Map obj = objs.get(i);
									str += obj.get("title");
									if (i < objs.size() - 1)
										str += ", ";
								}
								cell.setCellValue(str);
							} else if (item.getFields().get(key) instanceof Object) {
								HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								if (PropertyValidator.isValid(obj.get("title"))) {
									String str = (String) obj.get("title");
									cell.setCellValue(str);
								} else if (PropertyValidator.isValid(obj.get("fullName"))) {
									String str = (String) obj.get("fullName");
									cell.setCellValue(str);
								} else if (PropertyValidator.isValid(obj.get("name"))) {
									String str = (String) obj.get("name");
									String url = "";
									if (PropertyValidator.isValid(obj.get("url"))) {
										url = (String) obj.get("url");
									}
									cell.setCellValue(str + " : " + url);
								}
							}

						} else {
							cell.setCellValue("");
						}
					}
				}

			}

		}

		// Iteration and Area Path cells are always created when requested, and left blank when the
		// item has no such path.
		if (PropertyValidator.isValid(headerMap.get("Iteration"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Iteration").intValue());
			if ((PropertyValidator.isValid(item.getTfsIterationPath()))) {
				cell.setCellValue(item.getTfsIterationPath());
			} else {
				cell.setCellValue("");
			}
		}

		if (PropertyValidator.isValid(headerMap.get("Area Path"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Area Path").intValue());
			if ((PropertyValidator.isValid(item.getTfsAreaPath()))) {
				cell.setCellValue(item.getTfsAreaPath());
			} else {
				cell.setCellValue("");
			}
		}
	}

	/**
	 * Writes the board rows as an XLS workbook, assembling columns the same way writeCSVFile does.
	 * In the servicenow layout a row is written only when getRowServiceNow reports one, and
	 * position advances only then, so skipped features leave no empty rows. The path joins
	 * directory and name without "/", and an IOException propagates to exportBoardData.
	 */
	public String writeExcel(String headers, List<Item> features,
			SessionBoard sessionBoard, boolean servicenow) throws IOException {

		String[] header = headers.split(",");
		Map<String, String> headerMap = stringArrayToMap(header);
		if (!servicenow) {
			header = putJiraFieldsHeader(header, headerMap, sessionBoard);
		}
		String[] kendisFieldsHeader = putKendisFieldsHeader(header, headerMap);

		if (kendisFieldsHeader != null) {
			header = kendisFieldsHeader;
		}
		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;

		// The file is opened before the workbook is built.
		FileOutputStream file = new FileOutputStream(filePath);
		// Create Workbook and Worksheet
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");

		int position_index = 0;

		// Header cells go in row 0, and columnPositionMap gives each column name its index for the
		// row writers.
		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

		if (PropertyValidator.isValid(features)) {
			for (Item userStory : features) {
				if (servicenow) {
					// The boolean overload writes straight into the sheet and returns false only
					// when it skipped the item.
					if (getRowServiceNow(headerMap, userStory, position_index, worksheet, columnPositionMap,
							sessionBoard)) {
						position_index = position_index + 1;
					}
				} else {
					createItemWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap,
							sessionBoard);
					position_index = position_index + 1;
				}
			}
		}

		workbook.write(file);
		file.flush();
		file.close();
		return filePath;
	}

	/**
	 * Writes dependency rows as XLS: a gold header row, then one row per dependency at position +
	 * 1, with columns auto-sized from the header row. createDepWorksheetRow numbers the "#" column
	 * from the position.
	 */
	public String writeDepsExcel(String headers, List<Map<String, String>> despDataMap) throws IOException {

		String[] header = headers.split(",");
		Map<String, String> headerMap = stringArrayToMap(header);
		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;

		FileOutputStream file = new FileOutputStream(filePath);
		// Create Workbook and Worksheet
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Dependencies Worksheet");

		int position_index = 0;

		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

		if (PropertyValidator.isValid(despDataMap)) {
			for (Map<String, String> userStory : despDataMap) {
				createDepWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap, workbook);
				position_index = position_index + 1;
			}
		}
		int headerRowIndex = 0;
		// Sizing walks the header row, so every column that has a header gets fitted to its widest
		// cell.
		autoSizeColumns(worksheet, headerRowIndex);
		workbook.write(file);
		file.flush();
		file.close();
		return filePath;
	}

	/**
	 * Writes one gold header row at rowIndex and returns each column name's index. The name
	 * "effortLogs" expands into three columns, "Effort Spent", "Effort Spent By" and "Effort Spent
	 * Desc", which shifts the later columns. [Key, effortLogs, Status] gives Key 0, the three
	 * effort columns 1 to 3, and Status 4. A name repeated in headers keeps the index of its last
	 * occurrence.
	 */
	public Map<String, Integer> createWorkSheetHeaders(int rowIndex, String[] headers, HSSFSheet worksheet,
			HSSFWorkbook workbook) {
		Map<String, Integer> columnPositionMap = new HashMap<String, Integer>();
		int index = 0;
		// create column headers

		HSSFRow row = worksheet.createRow((short) rowIndex);
		for (String header : headers) {
			if (header.equals("effortLogs")) {
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent");
				columnPositionMap.put("Effort Spent", index);
				index = index + 1;

				cell = row.createCell((short) index);
				cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent By");
				columnPositionMap.put("Effort Spent By", index);
				index = index + 1;

				cell = row.createCell((short) index);
				cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent Desc");
				columnPositionMap.put("Effort Spent Desc", index);
				index = index + 1;
			} else {
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(header);
				columnPositionMap.put(header, index);
				index = index + 1;
			}
		}
		return columnPositionMap;
	}

	/**
	 * XLS counterpart of the CSV servicenow row. A childless feature gets a row with feature
	 * columns only, a story gets its parent's feature columns plus its own story columns, and any
	 * other top-level item gets no row. Returns whether a row was created so writeExcel can keep
	 * rows contiguous. Every servicenow column it touches must be in columnPositionMap, because
	 * indices are unboxed without checks.
	 */
	private boolean getRowServiceNow(Map<String, String> headerMap, Item item, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, SessionBoard sessionBoard) {
		HSSFRow row = null;
		HSSFCell cell = null;
		if (item.getParent() == null) {
			if (Boolean.TRUE.equals(item.getLastUpdatedValue("nochild"))) {
				row = worksheet.createRow((short) position + 1);
					cell = row.createCell((short) columnPositionMap.get("Feature Key").intValue());
					// Keys prefer kendisKey, then jiraKey; with neither, the cell is empty.
					if (PropertyValidator.isValid(item.getKendisKey())) {
						cell.setCellValue(item.getKendisKey());
					} else if (PropertyValidator.isValid(item.getJiraKey())) {
						cell.setCellValue(item.getJiraKey());
					}  else {
						cell.setCellValue("");
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Link").intValue());
					if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
						cell.setCellValue(item.getExternalReferenceURL());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Summary").intValue());
					if (PropertyValidator.isValid(item.getTitle())) {
						cell.setCellValue(item.getTitle());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Status").intValue());
					if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
						cell.setCellValue(item.getStatus().getTitle());
					}
					cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
					if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
						cell.setCellValue(item.getScore().doubleValue());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Due Date").intValue());
					if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null) {
						cell.setCellValue(formatExportDate(item.getDueDate()));
					} else {
						cell.setCellValue("");
					}
					// A custom field is written only when its title is both mapped in headerMap
					// and one of the header columns.
					if (PropertyValidator.isValid(item.getFields())) {
						Set<String> keys = item.getFields().keySet();
						for (String key : keys) {
							if (headerMap.containsKey(key) && columnPositionMap.containsKey(headerMap.get(key))) {
								cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
								if(PropertyValidator.isValid(item.getFields().get(key))) {
									if(item.getFields().get(key) instanceof String) {
										String str = (String)item.getFields().get(key);
										// Tags are stripped first, then each &nbsp; becomes a line
										// break. For example, "<p>a</p>&nbsp;b" is written as
										// "a\nb".
										str = str.replaceAll("<[^>]*>","");
										str = str.replaceAll("&nbsp;","\n");
										cell.setCellValue(str);
									}
									else if(item.getFields().get(key) instanceof List) {
										@SuppressWarnings("unchecked")
										ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
										String str = "";
										for (int i = 0;i<objs.size();i++) {
											@SuppressWarnings("unchecked")
											Map obj = (Map) objs.get(i);
											str = str+obj.get("title");
											if(i<(objs.size()-1)) {
												str = str+", ";
											}
										}
										cell.setCellValue(str);
									}
									else if(item.getFields().get(key) instanceof Object) {
										@SuppressWarnings("unchecked")
										HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
										if(PropertyValidator.isValid(obj.get("title"))) {
											String str = (String) obj.get("title");
											cell.setCellValue(str);
										} else if(PropertyValidator.isValid(obj.get("fullName"))) {
											String str = (String) obj.get("fullName");
											cell.setCellValue(str);
										} else if(PropertyValidator.isValid(obj.get("name"))) {
											String str = (String) obj.get("name");
											String url = "";
											if(PropertyValidator.isValid(obj.get("url"))) {
												url = (String) obj.get("url");
											}
											cell.setCellValue(str + " : " + url );
										}
									}
								} else {
									cell.setCellValue("");
								}
							}
						}
					}
			}
		} else {
			// For a story, the feature columns come from its parent, the full feature that
			// prepareDataForExport attached.
			row = worksheet.createRow((short) position + 1);
			cell = row.createCell((short) columnPositionMap.get("Feature Key").intValue());
			if (PropertyValidator.isValid(item.getParent().getKendisKey())) {
				cell.setCellValue(item.getParent().getKendisKey());
			} else if (PropertyValidator.isValid(item.getParent().getJiraKey())) {
				cell.setCellValue(item.getParent().getJiraKey());
			}  else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Link").intValue());
			if (PropertyValidator.isValid(item.getParent().getExternalReferenceURL())) {
				cell.setCellValue(item.getParent().getExternalReferenceURL());
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Summary").intValue());
			if (PropertyValidator.isValid(item.getParent().getTitle())) {
				cell.setCellValue(item.getParent().getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Status").intValue());
			if (PropertyValidator.isValid(item.getParent().getStatus()) && item.getParent().getStatus().getTitle() != null) {
				cell.setCellValue(item.getParent().getStatus().getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Due Date").intValue());
			if (PropertyValidator.isValid(item.getParent().getDueDate()) && item.getParent().getDueDate() != null) {
				cell.setCellValue(formatExportDate(item.getParent().getDueDate()));
			} else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Story Key").intValue());
			if (PropertyValidator.isValid(item.getKendisKey())) {
				cell.setCellValue(item.getKendisKey());
			} else if (PropertyValidator.isValid(item.getJiraKey())) {
				cell.setCellValue(item.getJiraKey());
			}  else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Story Link").intValue());
			if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
				cell.setCellValue(item.getExternalReferenceURL());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Summary").intValue());
			if (PropertyValidator.isValid(item.getTitle())) {
				cell.setCellValue(item.getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Status").intValue());
			if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
				cell.setCellValue(item.getStatus().getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Points").intValue());
			if (PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints() != null) {
				cell.setCellValue(item.getStoryPoints().doubleValue());
			}
			cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
			if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
				cell.setCellValue(item.getScore().doubleValue());
			}
			if (PropertyValidator.isValid(item.getFields())) {
				Set<String> keys = item.getFields().keySet();
				for (String key : keys) {
					if (headerMap.containsKey(key) && columnPositionMap.containsKey(headerMap.get(key))) {
						cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if(PropertyValidator.isValid(item.getFields().get(key))) {
							if(item.getFields().get(key) instanceof String) {
								String str = (String)item.getFields().get(key);
								str = str.replaceAll("<[^>]*>","");
								str = str.replaceAll("&nbsp;","\n");
								cell.setCellValue(str);
							}
							else if(item.getFields().get(key) instanceof List) {
								@SuppressWarnings("unchecked")
								ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
								String str = "";
								for (int i = 0;i<objs.size();i++) {
									@SuppressWarnings("unchecked")
									Map obj = (Map) objs.get(i);
									str = str+obj.get("title");
									if(i<(objs.size()-1)) {
										str = str+", ";
									}
								}
								cell.setCellValue(str);
							}
							else if(item.getFields().get(key) instanceof Object) {
								@SuppressWarnings("unchecked")
								HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								if(PropertyValidator.isValid(obj.get("title"))) {
									String str = (String) obj.get("title");
									cell.setCellValue(str);
								} else if(PropertyValidator.isValid(obj.get("fullName"))) {
									String str = (String) obj.get("fullName");
									cell.setCellValue(str);
								} else if(PropertyValidator.isValid(obj.get("name"))) {
									String str = (String) obj.get("name");
									String url = "";
									if(PropertyValidator.isValid(obj.get("url"))) {
										url = (String) obj.get("url");
									}
									cell.setCellValue(str + " : " + url );
								}
							}
						} else {
							cell.setCellValue("");
						}
					}
				}
			}
		}
		// row stays null only for a skipped item, so team and sprint names are added only to rows
		// that exist.
		if (row != null && PropertyValidator.isValid(item.getTeamContainers())) {
			Set<String> sprintTitles = new HashSet<>();
			Set<String> teamTitles = new HashSet<>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			cell = row.createCell((short) columnPositionMap.get("Sprint Name").intValue());
			cell.setCellValue(sprintTitles.stream().collect(Collectors.joining(",")));
			cell = row.createCell((short) columnPositionMap.get("Team Name").intValue());
			cell.setCellValue(teamTitles.stream().collect(Collectors.joining(",")));
		}
		if (row == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes one dependency row at position + 1, with "#" set to position + 1. From Item and To
	 * Item are rich text, with the sprint and team parts bold green and the feature key bold blue.
	 * Each part is located by indexOf inside the composed text. In "S1 [Feature] AB-1 Login ",
	 * sprint "S1" spans characters 0 to 2 and key "AB-1" spans characters 13 to 17.
	 */
	public void createDepWorksheetRow(Map<String, String> headerMap, Map<String, String> rowData, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, HSSFWorkbook workbook) {
		HSSFRow row = worksheet.createRow((short) position + 1);
		if (PropertyValidator.isValid(headerMap.get("#"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("#").intValue());
			cell.setCellValue(position+1);
		}
		if (PropertyValidator.isValid(headerMap.get("Id"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Id").intValue());
			if (PropertyValidator.isValid(rowData.get("Id")) && rowData.get("Id") != null) {
				cell.setCellValue(rowData.get("Id"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From").intValue());
			if (PropertyValidator.isValid(rowData.get("From")) && rowData.get("From") != null) {
				cell.setCellValue(rowData.get("From"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To").intValue());
			if (PropertyValidator.isValid(rowData.get("To")) && rowData.get("To") != null) {
				cell.setCellValue(rowData.get("To"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From Item"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From Item").intValue());
			if (PropertyValidator.isValid(rowData.get("From Item")) && rowData.get("From Item") != null) {
				HSSFRichTextString rts = new HSSFRichTextString(rowData.get("From Item"));
				// Each cell gets two fonts: the sprint and team highlights share the green one,
				// and the key gets the blue one.
				HSSFFont greenBoldFont = workbook.createFont();
				HSSFFont blueBoldFont = workbook.createFont();
				if (PropertyValidator.isValid(rowData.get("sSprint"))) {
					greenBoldFont.setColor(IndexedColors.GREEN.index);
					greenBoldFont.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sSprint"));
					int endIndex = startIndex  + rowData.get("sSprint").length();
					rts.applyFont(startIndex, endIndex, greenBoldFont);
				}
				if (PropertyValidator.isValid(rowData.get("sTeam"))) {
					greenBoldFont.setColor(IndexedColors.GREEN.index);
					greenBoldFont.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sTeam"));
					int endIndex = startIndex + rowData.get("sTeam").length();
					rts.applyFont(startIndex, endIndex, greenBoldFont);
				}
				if (PropertyValidator.isValid(rowData.get("sFeatureKey"))) {
					blueBoldFont.setColor(IndexedColors.BLUE.index);
					blueBoldFont.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sFeatureKey"));
					int endIndex = startIndex + rowData.get("sFeatureKey").length();
					rts.applyFont(startIndex, endIndex, blueBoldFont);
				}
				cell.setCellValue(rts);
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To Item"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To Item").intValue());
			if (PropertyValidator.isValid(rowData.get("To Item")) && rowData.get("To Item") != null) {
				HSSFRichTextString rts = new HSSFRichTextString(rowData.get("To Item"));
				HSSFFont greenBoldFont = workbook.createFont();
				HSSFFont blueBoldFont = workbook.createFont();
				if (PropertyValidator.isValid(rowData.get("tSprint"))) {
					greenBoldFont.setColor(IndexedColors.GREEN.index);
					greenBoldFont.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tSprint"));
					int endIndex = startIndex + rowData.get("tSprint").length();
					rts.applyFont(startIndex, endIndex, greenBoldFont);
				}
				if (PropertyValidator.isValid(rowData.get("tTeam"))) {
					greenBoldFont.setColor(IndexedColors.GREEN.index);
					greenBoldFont.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tTeam"));
					int endIndex = startIndex + rowData.get("tTeam").length();
					rts.applyFont(startIndex, endIndex, greenBoldFont);
				}
				if (PropertyValidator.isValid(rowData.get("tFeatureKey"))) {
					blueBoldFont.setColor(IndexedColors.BLUE.index);
					blueBoldFont.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tFeatureKey"));
					int endIndex = startIndex + rowData.get("tFeatureKey").length();
					rts.applyFont(startIndex, endIndex, blueBoldFont);
				}
				cell.setCellValue(rts);
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From Item Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From Item Status").intValue());
			if (PropertyValidator.isValid(rowData.get("From Item Status")) && rowData.get("From Item Status") != null) {
				cell.setCellValue(rowData.get("From Item Status"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To Item Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To Item Status").intValue());
			if (PropertyValidator.isValid(rowData.get("To Item Status")) && rowData.get("To Item Status") != null) {
				cell.setCellValue(rowData.get("To Item Status"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Link Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Link Type").intValue());
			if (PropertyValidator.isValid(rowData.get("Link Type")) && rowData.get("Link Type") != null) {
				cell.setCellValue(rowData.get("Link Type"));
			}
		}
		// The Status cell is created only when a status value exists. "Resolved", in any letter
		// case, gets a light green fill.
		if (PropertyValidator.isValid(headerMap.get("Status")) && PropertyValidator.isValid(rowData.get("Status")) && rowData.get("Status") != null) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
			if ("Resolved".equalsIgnoreCase(rowData.get("Status"))) {
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex());
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
			}
			cell.setCellValue(rowData.get("Status"));
		}
		if (PropertyValidator.isValid(headerMap.get("Summary"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Summary").intValue());
			if (PropertyValidator.isValid(rowData.get("Summary")) && rowData.get("Summary") != null) {
				cell.setCellValue(rowData.get("Summary"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Description").intValue());
			if (PropertyValidator.isValid(rowData.get("Description")) && rowData.get("Description") != null) {
				cell.setCellValue(rowData.get("Description"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Raised On"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Raised On").intValue());
			if (PropertyValidator.isValid(rowData.get("Raised On")) && rowData.get("Raised On") != null) {
				cell.setCellValue(rowData.get("Raised On"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Target Resolution Date"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Target Resolution Date").intValue());
			if (PropertyValidator.isValid(rowData.get("Target Resolution Date")) && rowData.get("Target Resolution Date") != null) {
				cell.setCellValue(rowData.get("Target Resolution Date"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Reporter"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Reporter").intValue());
			if (PropertyValidator.isValid(rowData.get("Reporter")) && rowData.get("Reporter") != null) {
				cell.setCellValue(rowData.get("Reporter"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Responsible"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Responsible").intValue());
			if (PropertyValidator.isValid(rowData.get("Responsible")) && rowData.get("Responsible") != null) {
				cell.setCellValue(rowData.get("Responsible"));
			}
		}
		// Lowercase "description" holds the rich description and is separate from "Description".
		if (PropertyValidator.isValid(headerMap.get("description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("description").intValue());
			if (PropertyValidator.isValid(rowData.get("description")) && rowData.get("description") != null) {
				cell.setCellValue(rowData.get("description"));
			}
		}
	}

	/**
	 * Writes one WSJF row at position + 1. Columns have fixed names, so a score parameter appears
	 * only when the score card names it "User-Business Value", "Time Criticality", "Risk
	 * Reduction(RR)/Opportunity Enablement(OE)" or "Job Size". Every value, numbers included, is
	 * written as text.
	 */
	public void createWsjfWorksheetRow(Map<String, String> headerMap, Map<String, String> rowData, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, HSSFWorkbook workbook) {

		HSSFRow row = worksheet.createRow((short) position + 1);

		if (PropertyValidator.isValid(headerMap.get("#"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("#").intValue());
			cell.setCellValue(position + 1);
		}
		if (PropertyValidator.isValid(headerMap.get("Feature ID"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Feature ID").intValue());
			if (PropertyValidator.isValid(rowData.get("Feature ID")) && rowData.get("Feature ID") != null)
				cell.setCellValue(rowData.get("Feature ID"));
		}
		if (PropertyValidator.isValid(headerMap.get("Title"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Title").intValue());
			if (PropertyValidator.isValid(rowData.get("Title")) && rowData.get("Title") != null)
				cell.setCellValue(rowData.get("Title"));
		}
		if (PropertyValidator.isValid(headerMap.get("Estimate"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Estimate").intValue());
			if (PropertyValidator.isValid(rowData.get("Estimate")) && rowData.get("Estimate") != null)
				cell.setCellValue(rowData.get("Estimate"));
		}
		if (PropertyValidator.isValid(headerMap.get("Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
			if (PropertyValidator.isValid(rowData.get("Status")) && rowData.get("Status") != null)
				cell.setCellValue(rowData.get("Status"));
		}
		if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Card Type").intValue());
			if (PropertyValidator.isValid(rowData.get("Card Type")) && rowData.get("Card Type") != null)
				cell.setCellValue(rowData.get("Card Type"));
		}
		if (PropertyValidator.isValid(headerMap.get("User-Business Value"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("User-Business Value").intValue());
			if (PropertyValidator.isValid(rowData.get("User-Business Value"))
					&& rowData.get("User-Business Value") != null)
				cell.setCellValue(rowData.get("User-Business Value"));
		}
		if (PropertyValidator.isValid(headerMap.get("Time Criticality"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Time Criticality").intValue());
			if (PropertyValidator.isValid(rowData.get("Time Criticality")) && rowData.get("Time Criticality") != null)
				cell.setCellValue(rowData.get("Time Criticality"));
		}
		if (PropertyValidator.isValid(headerMap.get("Risk Reduction(RR)/Opportunity Enablement(OE)"))) {
			HSSFCell cell = row.createCell(
					(short) columnPositionMap.get("Risk Reduction(RR)/Opportunity Enablement(OE)").intValue());
			if (PropertyValidator.isValid(rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)"))
					&& rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)") != null)
				cell.setCellValue(rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)"));
		}
		if (PropertyValidator.isValid(headerMap.get("Job Size"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Job Size").intValue());
			if (PropertyValidator.isValid(rowData.get("Job Size")) && rowData.get("Job Size") != null)
				cell.setCellValue(rowData.get("Job Size"));
		}
		if (PropertyValidator.isValid(headerMap.get("WSJF"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("WSJF").intValue());
			if (PropertyValidator.isValid(rowData.get("WSJF")) && rowData.get("WSJF") != null)
				cell.setCellValue(rowData.get("WSJF"));
		}

	}

	/**
	 * Auto-sizes every column that has a cell in the header row, fitting each to its widest cell.
	 * Any exception is swallowed, so a sizing failure never stops the file from being written.
	 */
	private void autoSizeColumns(HSSFSheet sheet, int headerRowIndex) {
		try {
			if ((sheet.getPhysicalNumberOfRows()) > headerRowIndex) {
				HSSFRow row = sheet.getRow(headerRowIndex);

				if (row != null) {
					Iterator<Cell> cellIterator = row.cellIterator();
					if (cellIterator != null) {
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							int columnIndex = cell.getColumnIndex();
							sheet.autoSizeColumn(columnIndex);

						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes a comparison report as CSV. Each selected column appears once per comparison state,
	 * titled "header (state title)". For report types other than 0, the itemType, jiraKey and
	 * parent columns appear only once. Each feature row is followed by its sub items from
	 * getSubItem, and a sub item's parent column shows the feature's key.
	 */
	private String writeReportsCSVFile(List<HashMap<String, Object>> features, List<Item> child,
			Map<String, HashMap<String, Object>> infoMap, Report report) {

		ICsvMapWriter writer = null;
		try {
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;

			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);

			// The array is sized for every column times every state, and skipping the
			// single-occurrence columns leaves trailing slots null. A type 1 report with columns
			// Key (jiraKey) and Status and states A and B gives "Key", "Status (A)", "Status (B)"
			// and one null slot.
			String[] completeHeader = new String[report.getSelectedColumns().size()
					* report.getComparisonStateKeys().size()];

			int index = 0;
			for (int j = 0; j < report.getSelectedColumns().size(); j++) {
				for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
					String headerKey = "";
					if (report.getType() == 0) {
						headerKey = report.getSelectedColumns().get(j).get("header");
					} else {
						if (report.getSelectedColumns().get(j).get("value").equals("itemType")
								|| report.getSelectedColumns().get(j).get("value").equals("jiraKey")
								|| report.getSelectedColumns().get(j).get("value").equals("parent")) {
							if (k != 0)
								continue;
							headerKey = report.getSelectedColumns().get(j).get("header");
						} else {
							headerKey = report.getSelectedColumns().get(j).get("header") + " ("
									+ report.getComparisonStates().get(k).getTitle() + ")";
						}
					}
					completeHeader[index] = headerKey;
					index++;
				}
			}
			writer.writeHeader(completeHeader);
			if (PropertyValidator.isValid(features)) {
				for (HashMap<String, Object> entry : features) {
					// Each entry maps state keys to that state's version of the item; a state with
					// no version gives empty cells.
					HashMap<String, Item> itemStates = (HashMap<String, Item>) entry.get("states");
					HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
					String parentKey = "";
					for (int i = 0; i < report.getComparisonStateKeys().size(); i++) {
						Item item = itemStates.get(report.getComparisonStateKeys().get(i));
						if (item != null) {
							// putInfoInMap fills the team and sprint strings for each version
							// before valueByKey reads them from infoMap.
							putInfoInMap(item, infoMap);
						}
					}
					for (int j = 0; j < report.getSelectedColumns().size(); j++) {
						for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
							Item item = itemStates.get(report.getComparisonStateKeys().get(k));

							String headerKey = "";
							if (report.getType() == 0) {
								headerKey = report.getSelectedColumns().get(j).get("header");
							} else {
								if (report.getSelectedColumns().get(j).get("value").equals("itemType")
										|| report.getSelectedColumns().get(j).get("value")
												.equals("jiraKey")
										|| report.getSelectedColumns().get(j).get("value")
												.equals("parent")) {
									if (k != 0)
										continue;
									headerKey = report.getSelectedColumns().get(j).get("header");

								} else {
									headerKey = report.getSelectedColumns().get(j).get("header") + " ("
											+ report.getComparisonStates().get(k).getTitle() + ")";
								}
							}
							if (item != null) {
								Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
								if (PropertyValidator.isValid(value)) {

									// The value of the "Key" column is remembered as parentKey,
									// and sub item rows print it in their parent column. With
									// several states, the last non-empty value wins.
									if (report.getSelectedColumns().get(j).get("header").equals("Key")) {
										parentKey = value.toString();
									}
									rowData.put(headerKey, value.toString());
								} else {
									rowData.put(headerKey, "");
								}

							} else {
								rowData.put(headerKey, "");
							}
						}
					}
					// A failure while writing a feature or its sub items is logged, and the next
					// feature is processed.
					try {
						writer.write(rowData, completeHeader);

						ArrayList<HashMap<String, Object>> subItems = this.getSubItem(entry, child, infoMap, report);
						for (HashMap<String, Object> sEntry : subItems) {
							itemStates = (HashMap<String, Item>) sEntry.get("states");
							rowData = new HashMap<String, Object>();
							for (int i = 0; i < report.getComparisonStateKeys().size(); i++) {
								Item item = itemStates.get(report.getComparisonStateKeys().get(i));
								if (item != null) {
									putInfoInMap(item, infoMap);
								}
							}
							for (int j = 0; j < report.getSelectedColumns().size(); j++) {
								for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
									Item item = itemStates.get(report.getComparisonStateKeys().get(k));

									String colomnKey = report.getSelectedColumns().get(j).get("value");
									String headerKey = "";

									if (report.getType() == 0) {
										headerKey = report.getSelectedColumns().get(j).get("header");
									} else {
										if (report.getSelectedColumns().get(j).get("value")
												.equals("itemType")
												|| report.getSelectedColumns().get(j).get("value")
														.equals("jiraKey")
												|| report.getSelectedColumns().get(j).get("value")
														.equals("parent")) {
											if (k != 0)
												continue;
											headerKey = report.getSelectedColumns().get(j).get("header");
										} else {
											headerKey = report.getSelectedColumns().get(j).get("header") + " ("
													+ report.getComparisonStates().get(k).getTitle() + ")";
										}
									}
									// For sub items, a state without a version leaves the cell
									// unset, which the writer prints as empty.
									if (item != null) {
										if (colomnKey.equals("parent")) {
											rowData.put(headerKey, parentKey);
										} else {
											Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"),
													infoMap);
											if (PropertyValidator.isValid(value)) {
												rowData.put(headerKey, value.toString());
											} else {
												rowData.put(headerKey, "");
											}
										}
									}
								}
							}
							writer.write(rowData, completeHeader);
						}
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));

					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		} finally {
		}
	}

	/**
	 * Writes a comparison report as XLS, with grey bold header cells and wrap-text data cells,
	 * each feature row followed by its sub item rows. The header array holds two entries per
	 * selected column, so this layout supports at most two comparison states. Data rows skip the
	 * second state for the itemType, jiraKey and parent columns.
	 */
	public String writeReportExcelFile(List<HashMap<String, Object>> features, List<Item> child, Map<String, HashMap<String, Object>> infoMap, Report report) throws IOException
	{

		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;
		FileOutputStream file = new FileOutputStream(filePath);
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
		String[] completeHeader = new String[report.getSelectedColumns().size() * 2];
		
		int rowRndex = 0;
		
		HSSFRow row = worksheet.createRow((short) rowRndex++);
		
		int index=0;
		for(int j=0; j<report.getSelectedColumns().size(); j++){
			completeHeader[j] = report.getSelectedColumns().get(j).get("header");
			// A width of 6400 is 25 characters in POI's 1/256-character units.
			worksheet.setColumnWidth(j, 6400);
			for(int k=0; k<report.getComparisonStateKeys().size(); k++){
				
				if(report.getType() == 0){
					completeHeader[index] = report.getSelectedColumns().get(j).get("header");
				}else {
					if(report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent")){
						if(k != 0)continue;
						completeHeader[index] = report.getSelectedColumns().get(j).get("header");
					}else {
						completeHeader[index] = report.getSelectedColumns().get(j).get("header")+" ("+report.getComparisonStates().get(k).getTitle()+")";
					}
				}
				// A new font and style are created for every header cell, and the gold fill set
				// first is replaced by the 25 percent grey fill.
				HSSFFont fontBold = workbook.createFont();
				fontBold.setBold(true);
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cellStyle.setFont(fontBold);
				cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(completeHeader[index]);
				index++;

			}
		}
		
		if(PropertyValidator.isValid(features)){
			
			// One wrap-text style is created for the first cell, and every later cell reuses it.
			HSSFCellStyle cellStyle = null;
			ArrayList<HSSFCellStyle> cellStyleList = new ArrayList<HSSFCellStyle>();
			for(HashMap<String, Object> entry : features){
				HashMap<String, Item> itemStates =  (HashMap<String, Item>) entry.get("states");
				HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
				
				HSSFRow rows = worksheet.createRow((short) rowRndex++);
				String parentKey = "";
				for(int i=0; i<report.getComparisonStateKeys().size(); i++){
					Item item = itemStates.get(report.getComparisonStateKeys().get(i));
					if(item != null){
						putInfoInMap(item, infoMap);
					}
				}
				index = 0;
				for(int j=0; j<report.getSelectedColumns().size(); j++){
					for(int k=0; k<report.getComparisonStateKeys().size(); k++){
						if(k==1 && (report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent"))){
							continue;
						}
						
						Item item = itemStates.get(report.getComparisonStateKeys().get(k));
						
						HSSFCell cell = rows.createCell((short)index);
						if(cellStyle == null){
							cellStyle = workbook.createCellStyle();
						}

						cellStyle.setWrapText(true);
						cell.setCellStyle(cellStyle);
						if(item != null)
						{
							Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
							if(PropertyValidator.isValid(value)){
								// As in the CSV writer, the "Key" column's value becomes the
								// parent key printed in sub item rows.
								if(report.getSelectedColumns().get(j).get("header").equals("Key")){
									parentKey = value.toString();
								}	
								cell.setCellValue(value.toString());
							}else{
								cell.setCellValue("");
							}
						}else{
							cell.setCellValue("");
						}
						index++;
					}
					
				}
				
				// Sub item rows follow their feature immediately.
				ArrayList<HashMap<String, Object>> subItems = this.getSubItem(entry, child, infoMap, report);
				for(HashMap<String, Object> sEntry : subItems){
					itemStates = (HashMap<String, Item>) sEntry.get("states");
					rowData = new HashMap<String, Object>();
					rows = worksheet.createRow((short) rowRndex++);
					for(int i=0; i<report.getComparisonStateKeys().size(); i++){
						Item item = itemStates.get(report.getComparisonStateKeys().get(i));
						if(item != null){
							putInfoInMap(item, infoMap);
						}
					}
					index = 0;
					for(int j=0; j<report.getSelectedColumns().size(); j++){
						for(int k=0; k<report.getComparisonStateKeys().size();k++){
							if(k==1 && (report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent"))){
								continue;
							}
							Item item = itemStates.get(report.getComparisonStateKeys().get(k));
							
							String colomnKey = report.getSelectedColumns().get(j).get("value");
							HSSFCell cell = rows.createCell((short)index);
							
							if(cellStyle == null){
								cellStyle = workbook.createCellStyle();
							}
							cellStyleList.add(cellStyle);
							cellStyle.setWrapText(true);
							cell.setCellStyle(cellStyle);
							if(item != null)
							{
								if(colomnKey.equals("parent"))
								{
									cell.setCellValue(parentKey);
									
								}else{
									Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
									if(PropertyValidator.isValid(value)){
										
										cell.setCellValue(value.toString());
									}else{
										cell.setCellValue("");
									}
								}
							}else{
								cell.setCellValue("");
							}
							index++;
						}
					}
				}
				
			}
	
			
		}	
		
		workbook.write(file);
		file.flush();
		file.close();

		workbook.close();

		return filePath;
					
		
	}

	/**
	 * Stores comma-separated team and sprint titles and labels for an item in infoMap under its
	 * id, for valueByKey to read. One map records both team and container ids, so each team and
	 * each sprint is listed once. Team containers (T1, S1) and (T1, S2) give teams "T1" and
	 * sprints "S1, S2". An existing info entry is updated in place, keeping keys such as
	 * childIndexes.
	 */
	private void putInfoInMap(Item item, Map<String, HashMap<String, Object>> infoMap) {
		StringBuilder teams = new StringBuilder();
		StringBuilder sprints = new StringBuilder();
		StringBuilder teamLabels = new StringBuilder();
		StringBuilder sprintLabels = new StringBuilder();
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			HashMap<String, Boolean> map = new HashMap<>();
			for (int i = 0; i < item.getTeamContainers().size(); i++) {
				// Every team container must have both a team and a container, because their ids
				// are read without null checks.
				if (map.get(item.getTeamContainers().get(i).getTeam().getId()) == null) {
					map.put(item.getTeamContainers().get(i).getTeam().getId(), true);
					if (i > 0) {
						teams.append(", ");
						teamLabels.append(", ");
					}
					teams.append(item.getTeamContainers().get(i).getTeam().getTitle());
					teamLabels.append(item.getTeamContainers().get(i).getTeam().getLabel());
				}
				if (map.get(item.getTeamContainers().get(i).getContainer().getId()) == null) {
					if (i > 0) {
						sprints.append(", ");
						sprintLabels.append(", ");
					}
					map.put(item.getTeamContainers().get(i).getContainer().getId(), true);
					sprints.append(item.getTeamContainers().get(i).getContainer().getTitle());
					sprintLabels.append(item.getTeamContainers().get(i).getContainer().getLabel());
				}
			}
		}
		HashMap<String, Object> info = infoMap.get(item.getId());
		if (info == null)
			info = new HashMap<>();
		info.put("teams", teams.toString());
		info.put("teamsLabel", teamLabels.toString());
		info.put("sprints", sprints.toString());
		info.put("sprintsLabel", sprintLabels.toString());
		infoMap.put(item.getId(), info);
	}

	/**
	 * Collects a report entry's sub items across comparison states, merging versions of the same
	 * sub item into one entry whose "states" map mirrors the parent's. childIndexes in infoMap are
	 * positions in the child list. Sub items match on id for report type 0, and otherwise on
	 * originItemId, falling back to id. If state A lists child 4 and state B child 9 with the same
	 * origin id, one entry holds both.
	 */
	private ArrayList<HashMap<String, Object>> getSubItem(HashMap<String, Object> entry, List<Item> child, Map<String, HashMap<String, Object>> infoMap, Report report) {
		
		@SuppressWarnings("unchecked")
		HashMap<String, Item> itemStates = (HashMap<String, Item>) entry.get("states");
		
		HashMap<String, Object> entriesByUniqueId = new HashMap<String, Object>();
		
		ArrayList<HashMap<String, Object>> subItems = new ArrayList<HashMap<String, Object>>();
		
		for(int k = 0; k<report.getComparisonStateKeys().size(); k++) {
			String stateKey = report.getComparisonStateKeys().get(k);
			Item item = itemStates.get(stateKey);
			
			if(item!=null && infoMap.get(item.getId())!=null && infoMap.get(item.getId()).get("childIndexes")!=null) {
				@SuppressWarnings("unchecked")
				List<Integer> childIndex = (List<Integer>) infoMap.get(item.getId()).get("childIndexes");
				for(Integer ind : childIndex) {
					Item subItem = child.get(ind);
					
					String uniqueId;
					
					if(report.getType() == 0) {
						uniqueId = subItem.getId();
					}else {
						uniqueId = subItem.getOriginItemId();
						if(uniqueId == null) {
							uniqueId = subItem.getId();
						}
					}
					
					if(entriesByUniqueId.get(uniqueId) == null) {
						HashMap<String, Object> mapEntry = new HashMap<String, Object>();
						mapEntry.put("id", subItem.getId());
						
						// The jiraId key is added when the parent's version in this state has a
						// Jira id, and it takes the sub item's Jira id.
						if(item.getJiraId()!=null) {
							mapEntry.put("jiraId", subItem.getJiraId());
						}
						
						HashMap<String, Item> states = new HashMap<String, Item>();
						states.put(stateKey, subItem);
						
						mapEntry.put("states", states);
						subItems.add(mapEntry);
						
						entriesByUniqueId.put(uniqueId, mapEntry);
					}else {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> mapEntry = (HashMap<String, Object>) entriesByUniqueId.get(uniqueId);
						@SuppressWarnings("unchecked")
						HashMap<String, Item> states = (HashMap<String, Item>) mapEntry.get("states");
						states.put(stateKey, subItem);
					}
				}
			}
		}
		
		return subItems;
	}

	/**
	 * exportAs 0 writes CSV. Otherwise a single-sheet XLS is written from row 0, returning "" on
	 * IOException.
	 */
	@Override
	public String exportObjectiveData(int exportAs, SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) {
		
		if(exportAs == 0) {
			return writeObjectCSVFile(sessionBoard, map, columns);
		}else {
			FileOutputStream file;
			try {
				
				String fileName = new Date().getTime()+".xls";
				String filePath = env.getProperty("temp.file.location")+fileName;
				file = new FileOutputStream(filePath);
				HSSFWorkbook workbook = new HSSFWorkbook();
				HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
				
				writeObjectiveExcelFile(0, worksheet, workbook,  sessionBoard, map, columns);
				workbook.write(file);
				file.flush();
				file.close();
				
				return filePath;
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return "";
			}
		}
	}

	/**
	 * Writes one CSV row per objective value, walking the board's objectives in objectiveIds
	 * order. Each cell is the value's valueByKey result for the column key. Every id in
	 * objectiveIds must have an entry in the objectives map. Returns null after logging any
	 * failure.
	 */
	@SuppressWarnings("deprecation")
	private String writeObjectCSVFile(SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) {
		
        ICsvMapWriter writer = null;
        try {
 
            String fileName = new Date().getTime()+".csv";
            String filePath = env.getProperty("temp.file.location")+fileName;
            FileOutputStream os = new FileOutputStream(filePath);
 
            writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
             
            String[] completeHeader = new String[columns.size()];
            
            for(int j=0; j<columns.size(); j++) {
            	completeHeader[j] = columns.get(j).get("header");
            }
            
            writer.writeHeader(completeHeader);
            
            if(PropertyValidator.isValid(sessionBoard.getObjectiveIds())) {
	            for(String oid : sessionBoard.getObjectiveIds()) {
	            	List<ObjectiveValue> ovalues = sessionBoard.getObjectivesMap().get(oid).getValues();
	            	if(PropertyValidator.isValid(ovalues)) {
	            		for(int j=0; j<ovalues.size(); j++) {
		            		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		            		for(int c=0; c<columns.size(); c++) {
		            			rowData.put(columns.get(c).get("header"), ovalues.get(j).valueByKey(columns.get(c).get("value"), sessionBoard.getObjectivesMap().get(oid), map));
		            		}
		            		
		            		writer.write(rowData, completeHeader);
		            	}
	            	}
	            }
            }
            
            writer.close();
            os.close();
            
            return filePath;
 
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
	}

	/**
	 * Writes an objective table starting at rowRndex and returns the next free row. In resync
	 * mode, only values linked to at least one id in map and with non-empty "links" text are
	 * written. If none are, the header row and the title row the caller wrote just above it are
	 * removed, and the returned index points back at the old header position. Errors are logged,
	 * and the index reached so far is returned.
	 */
	public int writeObjectiveExcelFile (int rowRndex, HSSFSheet worksheet, HSSFWorkbook workbook, SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) throws IOException {
	     
	    try{
	    	String[] completeHeader = new String[columns.size()];
	    	int startPoint = rowRndex;
			//Create row for columns names
			HSSFRow row = worksheet.createRow((short)rowRndex++);
	        
	        //add columns names to first row
	        for(int j=0; j<columns.size(); j++) {
            	completeHeader[j] = columns.get(j).get("header");
            	
            	HSSFCell cell = row.createCell((short)j);
            	HSSFCellStyle cellStyle = workbook.createCellStyle();
    	        cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
    	        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    	        cell.setCellStyle(cellStyle);
    	        
    	        cell.setCellValue(completeHeader[j]);
            }
	        // Counts written values so resync mode can tell whether the section ended up empty.
	        int ovCounts = 0;
	        
	        if(PropertyValidator.isValid(sessionBoard.getObjectiveIds())) {
	        	for(String oid : sessionBoard.getObjectiveIds()) {
	        		List<ObjectiveValue> ovalues = sessionBoard.getObjectivesMap().get(oid).getValues();
	        		if(PropertyValidator.isValid(ovalues)) {
	        			for(int j=0; j<ovalues.size(); j++) {
	        				if(Boolean.TRUE.equals(sessionBoard.getIsResyncing())) {
	        						if(sessionBoard.getIsResyncing()) {
	        							
	        							boolean skip = true;
	        							
	        							// A value is kept when any of its item ids is a key of
	        							// map, which holds the changed item ids supplied by
	        							// exportLogData.
	        							if(PropertyValidator.isValid(ovalues.get(j)) && PropertyValidator.isValid(ovalues.get(j).getItemIds())) {
	        								for(int i=0; i<ovalues.get(j).getItemIds().size(); i++) {
		        								if(map.containsKey(ovalues.get(j).getItemIds().get(i))) {
		        									skip = false;
		        									break;
		        								}
		        							}
	        							}
	        							
	        							if(skip) {
	        								continue;
	        							}
	        						}

	        						// The "links" text comes from valueByKey; an empty result
	        						// means no affected links, and the value is skipped.
	        						String value = ovalues.get(j).valueByKey("links", sessionBoard.getObjectivesMap().get(oid), map).toString();
									if(!PropertyValidator.isValid(value)){
										continue;
									}
	        				}
	        				
	        				ovCounts++;
							HSSFRow rows = worksheet.createRow((short)rowRndex++);
	        				
	        				for(int c=0; c<columns.size(); c++) {
	        					
	        					HSSFCell cell = rows.createCell((short)c);
	        					cell.setCellValue(ovalues.get(j).valueByKey(columns.get(c).get("value"), sessionBoard.getObjectivesMap().get(oid), map).toString());
				        	
				        	}
	        			}
	        		}
	        	}
	        }
	        
	        //if there are no changes in hierarchy
	        if(Boolean.TRUE.equals(sessionBoard.getIsResyncing()) && ovCounts == 0) {
	        	// rowRndex − 1 is the header row written above and rowRndex − 2 is the title row
	        	// exportLogData wrote just before the call. This removal therefore relies on the
	        	// caller having written a title row.
	        	worksheet.removeRow(worksheet.getRow(rowRndex - 1));
	        	worksheet.removeRow(worksheet.getRow(rowRndex - 2));
	        	
	        	rowRndex = startPoint;
			}
	    }catch(Exception e) {
	    	LOGGER.error(StringUtils.getTraceString(e));
	    }
		return rowRndex;
	}

	/**
	 * Writes one titled table into an HSSF sheet and returns the next row index. Rows come either
	 * from list, where each map is read by every header definition's "value" key, or from errors,
	 * where each string is split into columns. With a title, a blank row precedes it unless the
	 * table starts at row 0. Starting at row 5 with a title and two rows: blank 5, title 6, header
	 * 7, data 8 and 9, returning 10.
	 */
	public int writeItemLogFile(int colorIndex, String title, HSSFWorkbook workbook, HSSFSheet worksheet, List<Map<String, String>> completeHeader, Collection<HashMap<String, ? super Object>> list, List<String> errors, int excelRowIndex) throws IOException{
		
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFCellStyle cellStyle2 = workbook.createCellStyle();
		HSSFCellStyle cellStyle3 = workbook.createCellStyle();
        cellStyle.setFillForegroundColor((short) colorIndex);
        // The GOLD index also means bordered header and data cells; any other colour gives a
        // filled header without borders.
        if(colorIndex == HSSFColor.HSSFColorPredefined.GOLD.getIndex()) {
        	cellStyle.setBorderBottom(BorderStyle.THIN);
        	cellStyle.setBorderTop(BorderStyle.THIN);
        	cellStyle.setBorderRight(BorderStyle.THIN);
        	cellStyle.setBorderLeft(BorderStyle.THIN);
        	
        	cellStyle2.setBorderBottom(BorderStyle.THIN);
        	cellStyle2.setBorderTop(BorderStyle.THIN);
        	cellStyle2.setBorderRight(BorderStyle.THIN);
        	cellStyle2.setBorderLeft(BorderStyle.THIN);
        }
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        // cellStyle3, the filled header style for the error table, never gets borders.
        cellStyle3.setFillForegroundColor((short) colorIndex);
        cellStyle3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		if(PropertyValidator.isValid(list)) {

		    if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        HSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        HSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			HSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	HSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (Map<String, ? super Object> entry : list) {
	        	HSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = entry.get(completeHeader.get(j).get("value"));
	        		
		        	HSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        if(colorIndex == HSSFColor.HSSFColorPredefined.GOLD.getIndex()) {
			        	cell.setCellStyle(cellStyle2);
		        	}
			        index++;
		        }
	        }
		}
		
		if(PropertyValidator.isValid(errors)) {
			
			if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        HSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        HSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			HSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	HSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle3);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (String entry : errors) {
	        	HSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	// Each error is split on the "<kendis-error></kendis-error>" marker, and the
	        	// pieces fill the columns in order. With fewer pieces than columns the last piece
	        	// repeats, so an error without the marker shows the same text under Message and
	        	// Detail.
	        	String[] msg = entry.split("<kendis-error></kendis-error>");
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = msg[j < msg.length ? j : (msg.length-1)];
	        		
		        	HSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        index++;
		        }
	        }
		}

        return excelRowIndex;
	}

	/**
	 * XSSF counterpart of the HSSF auto-size helper, sizing the columns that have a cell in the
	 * given row. Unlike that helper, it lets exceptions propagate.
	 */
	private void autoSizeColumns(XSSFSheet sheet, int excelRowIndex) throws Exception {
	    if (sheet.getPhysicalNumberOfRows() > excelRowIndex) {
	    	XSSFRow row = sheet.getRow(excelRowIndex);
	        if (row != null) {
	            Iterator<Cell> cellIterator = row.cellIterator();
	            if (cellIterator != null) {
		            while (cellIterator.hasNext()) {
		                Cell cell = cellIterator.next();
		                int columnIndex = cell.getColumnIndex();
		                sheet.autoSizeColumn(columnIndex);
		            }
		        }
	        }
	    }
	}

	/**
	 * XSSF copy of the HSSF writeItemLogFile, with the same layout, spacing and return value. The
	 * colour is still compared against the HSSF GOLD index and applied as an indexed colour.
	 */
	public int writeItemLogFile(int colorIndex, String title, XSSFWorkbook workbook, XSSFSheet worksheet, List<Map<String, String>> completeHeader, Collection<HashMap<String, ? super Object>> list, List<String> errors, int excelRowIndex) throws IOException{
		
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFCellStyle cellStyle2 = workbook.createCellStyle();
		XSSFCellStyle cellStyle3 = workbook.createCellStyle();
        cellStyle.setFillForegroundColor((short) colorIndex);
        if(colorIndex == HSSFColor.HSSFColorPredefined.GOLD.getIndex()) {
        	cellStyle.setBorderBottom(BorderStyle.THIN);
        	cellStyle.setBorderTop(BorderStyle.THIN);
        	cellStyle.setBorderRight(BorderStyle.THIN);
        	cellStyle.setBorderLeft(BorderStyle.THIN);
        	
        	cellStyle2.setBorderBottom(BorderStyle.THIN);
        	cellStyle2.setBorderTop(BorderStyle.THIN);
        	cellStyle2.setBorderRight(BorderStyle.THIN);
        	cellStyle2.setBorderLeft(BorderStyle.THIN);
        }
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        cellStyle3.setFillForegroundColor((short) colorIndex);
        cellStyle3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		if(PropertyValidator.isValid(list)) {

		    if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        XSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        XSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			XSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	XSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (Map<String, ? super Object> entry : list) {
	        	XSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = entry.get(completeHeader.get(j).get("value"));
	        		
		        	XSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        if(colorIndex == HSSFColor.HSSFColorPredefined.GOLD.getIndex()) {
			        	cell.setCellStyle(cellStyle2);
		        	}
			        index++;
		        }
	        }
		}
		
		if(PropertyValidator.isValid(errors)) {
			
			if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        XSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        XSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			XSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	XSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle3);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (String entry : errors) {
	        	XSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	String[] msg = entry.split("<kendis-error></kendis-error>");
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = msg[j < msg.length ? j : (msg.length-1)];
	        		
		        	XSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        index++;
		        }
	        }
		}

        return excelRowIndex;
	}

    /**
     * Writes chart detail rows from the request as CSV, XLS or XLSX and answers with the
     * URL-encoded path and a download name. headers is a list of maps with "header" and "value"
     * keys, and items is a list of row maps. A type other than these three still creates an empty
     * file and answers OK.
     */
    @Override
    public ResponseEntity<Object> exportChartDetail(String type, HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        String downloadName = "";
        final List<Map<String, String>> headers = (List<Map<String, String>>) requestBody.get("headers");
        // Copying into a LinkedHashSet keeps the order but drops rows that are equal as maps, so
        // two identical items export once.
        LinkedHashSet<HashMap<String, ? super Object>> items = new LinkedHashSet<>((List) requestBody.get("items"));

        String collectionName = (String) requestBody.get("collectionName");
        String hierarchyLevel = (String) requestBody.get("hierarchyLevel");

        final String fileName = new Date().getTime() + "." + type;
        final String filePath = env.getProperty("temp.file.location") + fileName;

        FileOutputStream file = new FileOutputStream(filePath);

        if ("csv".equals(type)) {
            ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(file, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
            String[] completeHeader = new String[headers.size()];
            // A second writer on the same stream writes the collection and hierarchy lines and is
            // flushed first, so those lines come before the CSV header in the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(file, "UTF-8");
            if (PropertyValidator.isValid(collectionName)) {
                outputStreamWriter.write("Collection Name : " + collectionName + "\n");
            }
            if (PropertyValidator.isValid(hierarchyLevel)) {
                outputStreamWriter.write("Hierarchy Level : " + hierarchyLevel + "\n");
            }
            if (PropertyValidator.isValid(hierarchyLevel) || PropertyValidator.isValid(collectionName)) {
                outputStreamWriter.write("\n");
            }
            outputStreamWriter.flush();
            for (int j = 0; j < headers.size(); j++) {
                // A header definition without a "header" key leaves a null slot in completeHeader.
                if (headers.get(j) != null && headers.get(j).get("header") != null) {
                    completeHeader[j] = headers.get(j).get("header");
                }
            }
            if (completeHeader.length > 0) {
                writer.writeHeader(completeHeader);
            }
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                HashMap<String, Object> entry = (HashMap<String, Object>) iterator.next();
                HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
                for (int j = 0; j < headers.size(); j++) {
                    if (headers.get(j) != null && headers.get(j).get("header") != null && headers.get(j).get("value") != null) {
                        rowData.put(headers.get(j).get("header"), entry.get(headers.get(j).get("value")));
                    }
                }
                // Each row is built by reading the item map with the "value" key of every header
                // definition.
                writer.write(rowData, completeHeader);
            }
            writer.close();
            file.flush();
            file.close();
        } else if ("xls".equals(type) || "xlsx".equals(type)) {
            try {
                HSSFWorkbook workbook = null;
                HSSFSheet worksheet = null;
                XSSFWorkbook xssworkbook = null;
                XSSFSheet xssworksheet = null;
                if ("xlsx".equals(type)) {
                    xssworkbook = new XSSFWorkbook();
                    xssworksheet = xssworkbook.createSheet("Detail");
                    int excelRowIndex = 0;

                    // The XLSX layout is optional metadata rows, a blank row after them, and then
                    // the table written from excelRowIndex.
                    if (PropertyValidator.isValid(collectionName) && xssworksheet != null) {
                        XSSFRow collectionRow = xssworksheet.createRow(excelRowIndex++);
                        if (collectionRow != null) {
                            XSSFCell collectionCell = collectionRow.createCell(0);
                            if (collectionCell != null) {
                                collectionCell.setCellValue("Collection Name: " + collectionName);
                            }
                        }
                    }
                    if (PropertyValidator.isValid(hierarchyLevel) && xssworksheet != null) {
                        XSSFRow hierarchyRow = xssworksheet.createRow(excelRowIndex++);
                        if (hierarchyRow != null) {
                            XSSFCell hierarchyCell = hierarchyRow.createCell(0);
                            if (hierarchyCell != null) {
                                hierarchyCell.setCellValue("Hierarchy Level: " + hierarchyLevel);
                            }
                        }
                    }

                    if (PropertyValidator.isValid(collectionName) || PropertyValidator.isValid(hierarchyLevel)) {
                        excelRowIndex++;
                    }

                    writeItemLogFile(HSSFColor.HSSFColorPredefined.GOLD.getIndex(), "", xssworkbook,
                            xssworksheet, headers, items, null, excelRowIndex);

                    // Columns are sized by the cells present in the row at excelRowIndex.
                    this.autoSizeColumns(xssworksheet, excelRowIndex);
                    xssworkbook.write(file);
                    file.flush();
                    file.close();
                    xssworkbook.close();
                } else {
                    workbook = new HSSFWorkbook();
                    worksheet = workbook.createSheet("Detail");

                    int excelRowIndex = 0;

                    writeItemLogFile(HSSFColor.HSSFColorPredefined.GOLD.getIndex(), "", workbook,
                            worksheet, headers, items, null, excelRowIndex);

                    this.autoSizeColumns(worksheet, excelRowIndex);
                    workbook.write(file);
                    file.flush();
                    file.close();
                    workbook.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
        if (PropertyValidator.isValid(filePath)) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            // The download name is the request title followed by today's date as dd-MMM-yyyy,
            // cleaned by AlmUtils.cleanText, plus the type extension.
            downloadName = AlmUtils.cleanText(requestBody.get("title") + formatter.format(new Date())) + "." + type;
            if (PropertyValidator.isValid(downloadName)) {
                // The path is URL-encoded as UTF-8 before it is returned as srcPath.
                data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
                data.put("name", downloadName);
                return new ResponseEntity<Object>(data, HttpStatus.OK);
            } else {
                data.put("message", "Something went wrong");
                return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
            }
        }
        return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
    }

    /**
     * Turns a JSON change record into a list of readable phrases, one per recognised key, each
     * ending in a comma with the final comma removed. Gson reads numbers as Double, so
     * {"title":"New","storyPoints":5} gives "changed title New, changed estimate 5.0".
     * Unrecognised keys are ignored, and null or invalid input returns "".
     */
    public static String getChangeString(final String changes, HashMap<String, Team> teamMap, HashMap<String, Container> containerMap,
                                         HashMap<String, IssueType> issueTypeMap, HashMap<String, Item> itemMap, SessionBoard sessionBoard) {
        if (PropertyValidator.isValid(changes)) {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> changesJSON = gson.fromJson(changes, T.getType());
            String activityStatusString = "";
            if (PropertyValidator.isValid(changesJSON.get("jiraKey"))) {
                activityStatusString += " changed Key " + changesJSON.get("jiraKey") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("title"))) {
                activityStatusString += "changed title " + changesJSON.get("title") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("storyPoints"))) {
                activityStatusString += " changed estimate " + changesJSON.get("storyPoints") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("dueDate"))) {
                activityStatusString += " changed due date " + changesJSON.get("dueDate").toString() + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("score"))) {
                activityStatusString += " changed score " + changesJSON.get("score") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("almScoreField"))) {
                activityStatusString += " changed score " + changesJSON.get("almScoreField") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("issueType"))) {
                Map<String, Object> issueTypeIdMap = (Map) changesJSON.get("issueType");
                if (PropertyValidator.isValid(issueTypeIdMap.get("id"))) {
                    // An id of "-1" adds "changed card type Feature", and an id also present in
                    // issueTypeMap adds that type's title.
                    if (issueTypeIdMap.get("id").toString().equals("-1"))
                        activityStatusString += "changed card type Feature ,";

                    // issueTypeMap.get receives the raw Object id, so a match needs the JSON id to
                    // be a String equal to a map key.
                    IssueType issueType = issueTypeMap.get(issueTypeIdMap.get("id"));
                    if (PropertyValidator.isValid(issueType)) {
                        activityStatusString += " changed card type " + issueType.getTitle() + ",";
                    }
                }
            }
            if (PropertyValidator.isValid(changesJSON.get("teamContainers"))) {

                Map<String, Object> tcMap = null;
                // teamContainers may be a list, in which case only its first entry is described,
                // or a single map.
                if (changesJSON.get("teamContainers") instanceof List) {
                    List tC = (List) changesJSON.get("teamContainers");
                    if (PropertyValidator.isValid(tC) && tC.size() > 0) {
                        tcMap = (Map<String, Object>) tC.get(0);
                    }
                } else if (changesJSON.get("teamContainers") instanceof Map) {
                    tcMap = (Map<String, Object>) changesJSON.get("teamContainers");
                }

                if (PropertyValidator.isValid(tcMap) && PropertyValidator.isValid(tcMap.get("team")) && PropertyValidator.isValid(tcMap.get("container"))) {
                    Map<String, Object> teamIdMap = (Map) tcMap.get("team");
                    Map<String, Object> containerIdMap = (Map) tcMap.get("container");
                    if (PropertyValidator.isValid(teamIdMap.get("id")) && PropertyValidator.isValid(containerIdMap.get("id"))) {
                        String teamId = teamIdMap.get("id").toString();
                        String containerId = containerIdMap.get("id").toString();
                        // Unknown team or container ids produce empty titles rather than being
                        // skipped.
                        String tTitle = PropertyValidator.isValid(teamMap.get(teamId)) ? teamMap.get(teamId).getTitle() : "";
                        String cTitle = PropertyValidator.isValid(containerMap.get(containerId)) ? containerMap.get(containerId).getTitle() : "";
                        activityStatusString += " moved to Sprint " + cTitle + " and Team " + tTitle + ",";
                    }
                }
            }
            if (PropertyValidator.isValid(changesJSON.get("startDate"))) {
                String startDate = changesJSON.get("startDate").toString();
                activityStatusString += " changed start date " + startDate + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("endDate"))) {
                String endDate = changesJSON.get("endDate").toString();
                activityStatusString += "changed end date " + endDate + ",";
            }
            // A change to phoenixSequence is reported only through the session's sprint label, not
            // its new value.
            if (PropertyValidator.isValid(changesJSON.get("phoenixSequence"))) {
                activityStatusString += " changed delivery " + sessionBoard.getSession().getSprintLabel() + ",";
            }

            // Only a trailing comma is removed; the phrases' leading spaces are kept as written.
            if (activityStatusString.length() > 0) {
                int activityStatusStringIndexLength = activityStatusString.length() - 1;
                char removeChar = activityStatusString.charAt(activityStatusStringIndexLength);
                if (removeChar == ',') {
                    activityStatusString = activityStatusString.substring(0, activityStatusString.length() - 1);
                }

            }
            return activityStatusString;
        } else {
            return "";
        }
    }

    /**
     * Writes activity logs to an XLSX sheet with a frozen header row and one row per log entry.
     * Each row holds a serial number, name, email, key, summary, activity type with the described
     * change, date and time. Returns the file path, or the exception message in place of a path
     * when anything fails.
     */
    @Override
    public String exportActivityLogs(List activityLogData, List<Team> teams, List<Container> containers,
                                     List<IssueType> issueTypeList, List<Item> itemRepoList, String timeZone, SessionBoard sessionBoard) {

        try {
            String fileName = new Date().getTime() + ".xlsx";
            String filePath = env.getProperty("temp.file.location") + fileName;
            int sNo = 0;
            // Lookup maps by id for getChangeString, built from the lists passed in.
            HashMap<String, Team> teamMap = new HashMap<>();
            HashMap<String, Container> containerMap = new HashMap<>();
            HashMap<String, IssueType> issueTypeMap = new HashMap<>();
            HashMap<String, Item> itemMap = new HashMap<>();

            for (Team team : teams) {
                teamMap.put(team.getId(), team);
            }
            for (Container container : containers) {
                containerMap.put(container.getId(), container);
            }
            for (IssueType issueType : issueTypeList) {
                issueTypeMap.put(issueType.getId(), issueType);
            }
            for (Item item : itemRepoList) {
                itemMap.put(item.getId(), item);
            }

            // Creating Excel workbook
            XSSFWorkbook workbook = new XSSFWorkbook();

            // Creating the worksheet
            XSSFSheet sh = workbook.createSheet("Activity Log");

            String[] columnHeadings = {"SNO", "Name", "Email", "Key", "Summary", "Activity Type", "Date", "Time"};

            // Create a Font for styling header cells
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerFont.setFontHeightInPoints((short) 15);
            headerFont.setColor(IndexedColors.BLACK.index);

            // Create a CellStyle with the font
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setFillForegroundColor(IndexedColors.GOLD.index);

            Row headerRow = sh.createRow(0);
            for (int i = 0; i < columnHeadings.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columnHeadings[i]);
                cell.setCellStyle(headerStyle);
            }
            // Freezing below row 0 keeps the headings visible while scrolling.
            sh.createFreezePane(0, 1);
            int rownum = 1;

            final List<ItemLog> activityLogs = createActivityLog(activityLogData);

            CreationHelper creationHelper = workbook.getCreationHelper();

            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("MM/dd/yyyy"));
            // Parses the text of Date.toString, which uses this English pattern, back into a Date.
            SimpleDateFormat sdf = new SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

            for (ItemLog i : activityLogs) {
                Row row = sh.createRow(rownum++);

                sNo++;
                row.createCell(0).setCellValue(sNo);
                row.createCell(1).setCellValue(i.getName());
                row.createCell(2).setCellValue(i.getActivityBy());

                String itemKeyId = "";
                // The item key prefers tfsId, then jiraKey, then kendisKey from the log's detail
                // map.
                if (PropertyValidator.isValid(i.getDetail())) {
                    HashMap<String, Object> detail = (HashMap<String, Object>) i.getDetail();
                    if (PropertyValidator.isValid(detail.get("tfsId"))) {
                        itemKeyId = detail.get("tfsId").toString();
                    } else if (PropertyValidator.isValid(detail.get("jiraKey"))) {
                        itemKeyId = detail.get("jiraKey").toString();
                    } else if (PropertyValidator.isValid(detail.get("kendisKey"))) {
                        itemKeyId = detail.get("kendisKey").toString();
                    }
                }

                String eventText = getChangeString(i.getChanges(), teamMap, containerMap, issueTypeMap, itemMap, sessionBoard);
                // A non-empty change description is appended to the activity type as " - [ ... ]".
                eventText = (!eventText.equals("") && PropertyValidator.isValid(eventText)) ? " - [ " + eventText + " ]" : "";

                row.createCell(3).setCellValue(itemKeyId);
                row.createCell(4).setCellValue(i.getTitle());

                Date parsedDate = sdf.parse(i.getEventTime().toString());
                SimpleDateFormat print = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                print.setTimeZone(TimeZone.getTimeZone(timeZone));
                // The time is formatted in the requested zone as "MM/dd/yyyy HH:mm:ss". The
                // characters from index 11 on are the "HH:mm:ss" part written to the Time column.
                String time = print.format(parsedDate);

                row.createCell(5).setCellValue(i.getEventType() + eventText);
                Cell dateCell = row.createCell(6);
                // The Date column stores the raw Date with a MM/dd/yyyy format, while the Time
                // column uses the requested zone.
                dateCell.setCellValue((i.getEventTime()));
                dateCell.setCellStyle(dateStyle);

                row.createCell(7).setCellValue(time.substring(11, time.length()));


            }
            // Columns are sized after all rows exist, so widths fit the longest values.
            for (int i = 0; i < columnHeadings.length; i++) {
                sh.autoSizeColumn(i);
            }
            FileOutputStream file = new FileOutputStream(filePath);
            workbook.write(file);
            file.close();

            return filePath;

        } catch (Exception e) {
            return e.getMessage();
        }

    }

    /**
     * Labels for session-board audit event types. exportAuditLogs uses them for entries that have
     * no event text of their own.
     */
    public static HashMap<String, String> auditLogMapSession() {
        HashMap<String, String> auditLogStringMap = new HashMap<>();
        auditLogStringMap.put("BOARD_ADD_DEL", "Board Feature Add/Remove");
        auditLogStringMap.put("FILTER_ADD_DEL", "Filter Feature Add/Remove ");
        auditLogStringMap.put("BOARD_RESYNC", "Board Resync");
        auditLogStringMap.put("CELL_RESYNC", "Cell Resync");
        auditLogStringMap.put("SPRINT_RESYNC", "Smart Sync");
        auditLogStringMap.put("FILTER_RESYNC", "Filter Resync");
        auditLogStringMap.put("FEATURE_RESYNC", "Feature Resync");
        auditLogStringMap.put("TEAM_RESYNC", "Team Resync");
        auditLogStringMap.put("FILTER_REMOVED", "Filter Removed");
        auditLogStringMap.put("FILTER_ADD", "Filter Added");
        auditLogStringMap.put("TEAM_ADD", "Team Added");
        auditLogStringMap.put("TEAM_REMOVED", "Team Removed");
        auditLogStringMap.put("TEAM_SETTINGS", "Team Settings");
        auditLogStringMap.put("CONTAINER_ADD", "Sprint Added");
        auditLogStringMap.put("CONTAINER_DEL", "Sprint Removed");
        auditLogStringMap.put("ADDITIONAL_VAL", "Additional Fields");
        auditLogStringMap.put("COMPARISON", "Sprint compared");
        auditLogStringMap.put("BASE_LINE", "Sprint Started");
        auditLogStringMap.put("BASE_LINE_2", "Sprint Restarted");
        auditLogStringMap.put("SPILL_OVER", "Sprint Ended");
        auditLogStringMap.put("STATE_REVERTED", "Board State Reverted");
        auditLogStringMap.put("SPRINT_REPORT", "Sprint Report Generated");

        return auditLogStringMap;
    }

    /**
     * The smaller label set used for PI session boards.
     */
    public static HashMap<String, String> auditLogMapPiSession() {
        HashMap<String, String> auditLogStringMap = new HashMap<>();
        auditLogStringMap.put("FILTER_REMOVED", "Filter Removed");
        auditLogStringMap.put("FILTER_ADD", "Filter Added");
        auditLogStringMap.put("CONTAINER_ADD", "Sprint Added");
        auditLogStringMap.put("CONTAINER_DEL", "Sprint Removed");
        auditLogStringMap.put("COMPARISON", "Sprint compared");
        auditLogStringMap.put("BASE_LINE", "Sprint Started");
        auditLogStringMap.put("BASE_LINE_2", "Sprint Restarted");
        auditLogStringMap.put("SPILL_OVER", "Sprint Ended");
        auditLogStringMap.put("SPRINT_REPORT", "Sprint Report Generated");
        return auditLogStringMap;
    }

    /**
     * Casts the raw list to ItemLogs and copies each one through the ItemLog constructor, keeping
     * the order.
     */
    public static List<ItemLog> createActivityLog(List activityLogData) {
        int dataIndex = 0;
        final List<ItemLog> activityList = (ArrayList<ItemLog>) activityLogData;
        List<ItemLog> finalRecord = new ArrayList<>();
        for (int i = 0; i < activityList.size(); i++) {

            finalRecord.add(new ItemLog(activityList.get(i).getActivityBy(),
                    activityList.get(i).getCreatedBy(),
                    activityList.get(i).getEventType(),
                    activityList.get(i).getEventTime(),
                    activityList.get(i).getItemId(),
                    activityList.get(i).getItemType(),
                    activityList.get(i).getKey(),
                    activityList.get(i).getTitle(),
                    activityList.get(i).getDetail(),
                    activityList.get(i).getChanges()
            ));
        }
        return finalRecord;
    }

	/**
	 * Writes audit logs to an XLSX sheet, newest first. Each entry gets a row only if it has a
	 * narrative, meaning its own event text or the label for its type. An unrecognised boardType
	 * leaves the label map empty, so only entries with their own text appear. The file path is
	 * returned even after a failure, which is only printed.
	 */
	@Override
	public String exportAuditLogs(List auditLogData, String boardType, String timeZone) {
		String fileName = (new Date()).getTime() + ".xlsx";
		String filePath = env.getProperty("temp.file.location") + fileName;
		HashMap<String, String> actionsMap = new HashMap<>();
		if (boardType.equals("session")) {
			actionsMap = auditLogMapSession();
		} else if (boardType.equals("pisession")) {
			actionsMap = auditLogMapPiSession();
		}
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sh = workbook.createSheet("Audit Log");
		try {
			int sNo = 0;
			String[] columnHeadings = { "SNO.", "User", "Action", "Created On", "Time" };
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			headerFont.setFontHeightInPoints((short) 15);
			headerFont.setColor(IndexedColors.BLACK.getIndex());
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			// row 0,column Headings passed
			Row headerRow = sh.createRow(0);
			for (int i = 0; i < columnHeadings.length; i++) {
				Cell headerCell = headerRow.createCell(i);
				headerCell.setCellValue(columnHeadings[i]);
				headerCell.setCellStyle(headerStyle);
			}
			// freeze the first 1 row
			sh.createFreezePane(0, 1);
			// fill data
			ArrayList<AuditLog> auditLogs = createAuditLogData(auditLogData);
			CreationHelper creationHelper = workbook.getCreationHelper();
			CellStyle dateStyle = workbook.createCellStyle(); // create a style for the cell representing a
																// date value
			dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("MM/dd/yyyy")); // set the data format
			SimpleDateFormat sdf = new SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			// sort audit log list by creation date, newest first
			Collections.sort(auditLogs, new Comparator<AuditLog>() {

				@Override
				public int compare(AuditLog o1, AuditLog o2) {
					// createdOn is compared in reverse, so the newest entry comes first.
					return o2.getCreatedOn().compareTo(o1.getCreatedOn());
				}
			});
			int rownum = 1;
			for (AuditLog i : auditLogs) {
				String eventNarrative = PropertyValidator.isValid(i.getEventText()) ? i.getEventText()
						: actionsMap.get(i.getEventType());
				if (PropertyValidator.isValid(eventNarrative)) {
					sNo++;
					// The Time column comes from parsing createdOn's toString and printing it in
					// the requested zone; the part from index 11 on is "HH:mm:ss".
					Date parsedDate = sdf.parse(i.getCreatedOn().toString());
					SimpleDateFormat print = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					print.setTimeZone(TimeZone.getTimeZone(timeZone.toString()));
					String time = print.format(parsedDate);
					Row row = sh.createRow(rownum++);
					row.createCell(0).setCellValue(sNo);
					row.createCell(1).setCellValue(i.getCreatedBy());
					row.createCell(2).setCellValue(eventNarrative);
					Cell dateCell = row.createCell(3); // new cell for the date value
					dateCell.setCellValue(i.getCreatedOn());
					dateCell.setCellStyle(dateStyle); // apply the date style
					row.createCell(4).setCellValue(time.substring(11, time.length()));
				}
			}
			for (int i = 0; i < columnHeadings.length; i++) {
				sh.autoSizeColumn(i);
			}
			FileOutputStream fileLocation = new FileOutputStream(filePath);
			workbook.write(fileLocation);
			fileLocation.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * Copies each AuditLog into a new list through its constructor, keeping created-by, event
	 * type, created-on and event text.
	 */
	public static ArrayList<AuditLog> createAuditLogData(List AuditLogData) {
		int dataIndex = 0;
		ArrayList<AuditLog> auditList = (ArrayList<AuditLog>) AuditLogData;
		ArrayList<AuditLog> finalRecord = new ArrayList<AuditLog>();
		for (int i = 0; i < auditList.size(); i++) {
			finalRecord.add(new AuditLog(auditList.get(i).getCreatedBy(), auditList.get(i).getEventType(),
					auditList.get(i).getCreatedOn(), auditList.get(i).getEventText()));
		}
		return finalRecord;
	}

	/**
	 * Formats a decimal hour count as "HH:MM", dropping any sign: 9.5 gives "09:30", 13.25 gives
	 * "13:15" and −2.5 gives "02:30". Minutes are the fractional part times 60, rounded to the
	 * nearest minute.
	 */
	public String convertTime(Float time) {
		if (time < 0) {
			time = -time;
		}
		int horus = (int) Math.floor(time.floatValue());
		double mins = (time - horus) * 60;
		mins = (int) Math.round(mins);
		String returnTime = "";
		if (horus < 10) {
			returnTime += "0" + horus;
		} else if (horus == 0) {
			returnTime += "00";
		} else {
			returnTime += horus;
		}
		if (mins < 10) {
			returnTime += ":0" + (int) Math.round(mins);

		} else if (mins == 0) {
			returnTime += ":00";
		} else {
			returnTime += ":" + (int) Math.round(mins);
		}
		return returnTime;
	}

	/**
	 * Shifts a decimal hour from the default site's zone into the current site's zone and reports
	 * the day change. Each offset is the site's raw offset plus its DST savings when the zone is
	 * in daylight time now, not on the event's date. useDst on both sites is updated as a side
	 * effect. With a default offset of 0 and a current offset of +5.5 hours, 20.0 becomes 25.5,
	 * reported as "01:30" with "+1".
	 */
	public HashMap<String, Object> formatedTime(Float time, PiSite defaultTimezone, PiSite currentTimezone) {
		HashMap<String, Object> timeMap = new HashMap<>();
		int currentOffset = currentTimezone.getRawOffset();
		int deafultOffset = defaultTimezone.getRawOffset();
		TimeZone defaultTz = TimeZone.getTimeZone(defaultTimezone.getTimeZone());
		if (defaultTz.inDaylightTime(new Date())) {
			defaultTimezone.setUseDst(true);
		} else {
			defaultTimezone.setUseDst(false);
		}

		TimeZone currentTz = TimeZone.getTimeZone(currentTimezone.getTimeZone());
		if (currentTz.inDaylightTime(new Date())) {
			currentTimezone.setUseDst(true);
		} else {
			currentTimezone.setUseDst(false);
		}
		if (currentTimezone.getUseDst() == true) {
			currentOffset = currentOffset + currentTimezone.getDstSavings();
		}
		if (defaultTimezone.getUseDst() == true) {
			deafultOffset = deafultOffset + defaultTimezone.getDstSavings();
		}
		// calculation for generating diff in hours
		Float diff = (float) (currentOffset - deafultOffset);

		// Offsets are in milliseconds, so dividing by 3,600,000 gives hours.
		diff = diff / 3600000;

		time += diff;
		String dayDiff = "0";
		// A negative time is mirrored and then has 24 subtracted before convertTime drops the
		// sign. 2.0 shifted by −5 gives −3, then 3 − 24 = −21, printed as "21:00" with "-1". A
		// result of exactly 24 falls into neither branch and prints as "24:00" with "0".
		if (time < 0) {
			time = -time;
			if (time < 24) {
				time = time - 24;
				dayDiff = "-1";
			}
		} else if (time > 24) {
			time = time - 24;
			dayDiff = "+1";
		}
		String stime = convertTime(time);
		timeMap.put("stime", stime);
		timeMap.put("dayDiff", dayDiff);
		return timeMap;

	}

	/**
	 * Writes a PI agenda workbook with one sheet per day, named by the cleaned day title, carrying
	 * the selected columns as headers and one row per event. Time columns are those named "City,
	 * Country" after a site. When "Virtual Rooms" is selected, each breakout event also gets its
	 * own sheet listing team, time and room. Returns "File Error" after logging any failure.
	 */
	@Override
	public String exportPiAgendaData(List<PiAgendaDay> piAgendaDays, List<String> selectedColumns,
			String sessionBoardId, List<PiSite> piJourneySitesList) {
		try {
			String fileName = (new Date()).getTime() + ".xls";
			String filePath = env.getProperty("temp.file.location") + fileName;

			List<PiJourneyEvent> teamBreakoutList = new ArrayList<>();
			int index = 0;
			SessionBoard sessionBoard = new SessionBoard();
			sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			// sort sites: default site first, then by sequence
			piJourneySitesList.sort(new Comparator<PiSite>() {
				@Override
				public int compare(PiSite m1, PiSite m2) {
					boolean d1 = m1.getIsDefault();
					boolean d2 = m2.getIsDefault();
					if (d1 != d2) {
						return d1 ? -1 : 1;
					}
					return Double.compare(m1.getSequence().doubleValue(), m2.getSequence().doubleValue());
				}
			});
			// sort list ends
			List<Team> teams = sessionBoard.getTeams();
			String[] breakoutRoomHeaders = { "Team", "Time", "The Room" };
			HashMap<String, String> breakoutDayMap = new HashMap<>();
			HSSFWorkbook workbook = new HSSFWorkbook();
			// One sheet per agenda day, each named by AlmUtils.cleanText of the day's title.
			for (int i = 0; i < piAgendaDays.size(); i++) {
				index = 0;
				HSSFSheet sh = workbook.createSheet(AlmUtils.cleanText(piAgendaDays.get(i).getDay().getTitle()));
				HSSFRow wRow = sh.createRow(0);

				for (int j = 0; j < selectedColumns.size(); j++) {
					sh.setColumnWidth(j, 10000);
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellStyle(cellStyle);
					cell.setCellValue(selectedColumns.get(j));
				}

				// Iterate on events
				for (int k = 0; k < piAgendaDays.get(i).getEvents().size(); k++) {
					// Row 0 holds the headers, so the first event lands in row 1 of each day
					// sheet.
					index++;
					PiJourneyEvent event = piAgendaDays.get(i).getEvents().get(k);

					if (event.getType() != null && event.getType().equals("breakout")) {
						teamBreakoutList.add(event);// insert event for teams breakout
						breakoutDayMap.put(event.getId(), (AlmUtils.cleanText(piAgendaDays.get(i).getDay().getTitle())));
					}

					HSSFRow dataRow = sh.createRow(index);
					// Each event row gets one wrap-text style. Borders set after the style is
					// assigned still apply, because cells hold the style object itself.
					CellStyle cs = (CellStyle) workbook.createCellStyle();
					cs.setWrapText(true);

					// Table Columns
					for (int j = 0; j < selectedColumns.size(); j++) {
						HSSFCell cell = dataRow.createCell((short) j);
						cell.setCellStyle(cs);
						cs.setBorderBottom(BorderStyle.THIN);
						cs.setBorderTop(BorderStyle.THIN);
						cs.setBorderRight(BorderStyle.THIN);
						cs.setBorderLeft(BorderStyle.THIN);

						// time active tab column data
						for (PiSite piSite : piJourneySitesList) {
							if (selectedColumns.get(j).equals(piSite.getCity() + ", " + piSite.getCountry())) {
								// The first column shows the event's stored times for whichever
								// site it names. Other site columns show times converted from the
								// default site, with the day shift in brackets, such as "01:30
								// (+1)".
								if (j == 0) {
									String startTime = convertTime(event.getStartTime()) + "";
									String endTime = convertTime(event.getEndTime()) + "";
									cell.setCellValue(startTime + " - " + endTime);
								} else {
									HashMap<String, Object> startTimeMap = formatedTime(
											event.getStartTime(), piJourneySitesList.get(0), piSite);
									HashMap<String, Object> endTimeMap = formatedTime(
											event.getEndTime(), piJourneySitesList.get(0), piSite);
									String startTime = startTimeMap.get("stime") + " ("
											+ startTimeMap.get("dayDiff") + ")";
									String endTime = endTimeMap.get("stime") + " ("
											+ endTimeMap.get("dayDiff") + ")";
									cell.setCellValue(startTime + " - " + endTime);
								}
							}
						}
						// EventName
						if (selectedColumns.get(j).equals("Planning Event") && event.getTitle() != null) {
							cell.setCellValue(event.getTitle());
						}
						// Description
						if (selectedColumns.get(j).equals("Description") && event.getDescription() != null) {
							cell.setCellValue(event.getDescription());
						}
						// Presenters
						if (selectedColumns.get(j).equals("Presenters") && event.getPresenters() != null) {
							String presenters = "";
							for (int presenterIndex = 0; presenterIndex < event.getPresenters()
									.size(); presenterIndex++) {
								// Presenter names, attachments and rooms are separated by
								// newlines, and the wrap-text style shows them on separate lines.
								presenters = presenters + event.getPresenters().get(presenterIndex).getFullName() + "\n";
							}
							cell.setCellValue(presenters);
						}
						// Attachments
						if (selectedColumns.get(j).equals("Attachments") && event.getAttachments() != null) {
							String attachments = "";
							for (int attachmentIndex = 0; attachmentIndex < event.getAttachments()
									.size(); attachmentIndex++) {
								attachments = attachments + event.getAttachments().get(attachmentIndex).getFilename() + "\n"
										+ event.getAttachments().get(attachmentIndex).getFilepath() + "\n";
							}
							cell.setCellValue(attachments);
						}
						// Virtual Rooms
						if (selectedColumns.get(j).equals("Virtual Rooms") && event.getRooms() != null) {
							String virtualRooms = "";
							for (int roomIndex = 0; roomIndex < event.getRooms().size(); roomIndex++) {
								virtualRooms = virtualRooms + event.getRooms().get(roomIndex).getTitle() + ("\n")
										+ event.getRooms().get(roomIndex).getLink() + "\n";
							}
							cell.setCellValue(virtualRooms);
						}
					}
				}
			}
			// Teams breakout Sheets
			if (selectedColumns.contains("Virtual Rooms")) {
				// Breakout sheets are named "event title (day)"; breakoutDayMap links each
				// breakout event id to its day's cleaned title.
				for (int c = 0; c < teamBreakoutList.size(); c++) {
					index = 0;
					HSSFSheet breakoutSheet = workbook
							.createSheet(teamBreakoutList.get(c).getTitle() + " (" + breakoutDayMap.get(
									teamBreakoutList.get(c).getId()) + ")");
					HSSFRow bRow = breakoutSheet.createRow(0);
					for (int j = 0; j < breakoutRoomHeaders.length; j++) {
						breakoutSheet.setColumnWidth(j, 10000);
						HSSFCell cell = bRow.createCell((short) j);
						HSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setBorderBottom(BorderStyle.THIN);
						cellStyle.setBorderTop(BorderStyle.THIN);
						cellStyle.setBorderRight(BorderStyle.THIN);
						cellStyle.setBorderLeft(BorderStyle.THIN);
						cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
						cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						cell.setCellStyle(cellStyle);
						cell.setCellValue(breakoutRoomHeaders[j]);

					}
					if (teamBreakoutList.get(c).getTeams() != null) {
						for (int y = 0; y < teamBreakoutList.get(c).getTeams().size(); y++) {
							CellStyle wrapCell = (CellStyle) workbook.createCellStyle();
							wrapCell.setBorderBottom(BorderStyle.THIN);
							wrapCell.setBorderTop(BorderStyle.THIN);
							wrapCell.setBorderRight(BorderStyle.THIN);
							wrapCell.setBorderLeft(BorderStyle.THIN);
							wrapCell.setWrapText(true);
							index++;
							HSSFRow dataRow = breakoutSheet.createRow(index);
							PiTeamBreakoutTeam breakoutTeam = teamBreakoutList.get(c).getTeams().get(y);
							// The team column is filled only when the breakout team id matches one
							// of the board's teams.
							for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
								if (breakoutTeam.getTeamId()
										.equals(teams.get(teamIndex).getId())) {
									HSSFCell cellDataTeam = dataRow.createCell(0);
									cellDataTeam.setCellStyle(wrapCell);
									cellDataTeam.setCellValue(teams.get(teamIndex).getTitle());
								}
							}
							HSSFCell cellDataTime = dataRow.createCell(1);
							cellDataTime.setCellStyle(wrapCell);
							cellDataTime
									.setCellValue(
											convertTime(breakoutTeam.getStartTime())
													+ " - "
													+ convertTime(breakoutTeam.getEndTime()));
							HSSFCell cellDataRoom = dataRow.createCell(2);
							cellDataRoom.setCellStyle(wrapCell);
							// The room cell is filled only when the room has both a title and a
							// link.
							if (breakoutTeam.getRoom() != null
									&& breakoutTeam.getRoom().getLink() != null
									&& breakoutTeam.getRoom().getTitle() != null) {
								cellDataRoom.setCellValue(
										breakoutTeam.getRoom().getTitle() + "\n" + 
										breakoutTeam.getRoom().getLink() + "\n");
							}
						}
					}
				}
			}

			FileOutputStream fileLocation = new FileOutputStream(filePath);
			workbook.write(fileLocation);

			fileLocation.close();
			return filePath;

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return "File Error";

	}

	/**
	 * Writes program-level roles, those without a team id, as name, role and email from row ind +
	 * 1. Returns the row after the last one written, or the original ind when an exception occurs.
	 * The passed style receives the borders, and every cell shares it.
	 */
	@Override
	public int exportProgramRoles(List programRolesData, HSSFSheet wSheet, int ind,
			HSSFCellStyle cellStyle) {
		int index = ind;
		try {

			List<PiProgramRole> columns = programRolesFiltered(programRolesData);
			index++;
			for (PiProgramRole column : columns) {
				HSSFRow wRows = wSheet.createRow(index);
				String rowData[] = { column.getUser().getFullName(), column.getSystemRole().getTitle(),
						column.getUser().getEmail() };
				for (int j = 0; j < rowData.length; j++) {
					HSSFCell cell = wRows.createCell((short) j);
					cell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(rowData[j]);
				}
				index++;
			}
			// ind is updated only after every row succeeded, which is why a failure returns the
			// starting index.
			ind = index;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return ind;
	}

	/**
	 * Program roles are those with no team id.
	 */
	public List<PiProgramRole> programRolesFiltered(List<PiProgramRole> programRolesList) {
		List<PiProgramRole> programRoles = new ArrayList<>();
		for (PiProgramRole programRole : programRolesList) {
			if (programRole.getTeamId() == null) {
				programRoles.add(programRole);
			}
		}
		return programRoles;
	}

	/**
	 * Team roles are those with a team id.
	 */
	public List<PiProgramRole> teamRolesFiltered(List<PiProgramRole> programRolesList) {
		List<PiProgramRole> programRoles = new ArrayList<>();
		for (PiProgramRole programRole : programRolesList) {
			if (programRole.getTeamId() != null) {
				programRoles.add(programRole);
			}
		}
		return programRoles;
	}

	/**
	 * Writes one row per team from row ind + 1: the team title, then the user holding its "Product
	 * Owner" role in column 1 and its "Scrum Master" role in column 2. Roles are matched by team
	 * id and exact role title. A role without a user leaves an empty cell. The fixed string
	 * "teamroleExport" is returned in every case.
	 */
	@Override
	public String exportTeamRoles(List<PiProgramRole> teamRolesData, List<Team> teams, HSSFSheet wSheet,
			int ind, HSSFCellStyle cellStyle) {
		try {
			int index = ind;
			List<PiProgramRole> piProgramRole = teamRolesFiltered(teamRolesData);
			index++;
			for (Team team : teams) {
				HSSFRow rowData = wSheet.createRow(index);
				HSSFCell teamCell = rowData.createCell(0);
				teamCell.setCellStyle(cellStyle);
				cellStyle.setBorderBottom(BorderStyle.THIN);
				cellStyle.setBorderTop(BorderStyle.THIN);
				cellStyle.setBorderRight(BorderStyle.THIN);
				cellStyle.setBorderLeft(BorderStyle.THIN);
				teamCell.setCellValue(team.getTitle());
				for (PiProgramRole piRole : piProgramRole) {
					if (team.getId().equals(piRole.getTeamId())
							&& piRole.getSystemRole().getTitle().equals("Product Owner")) {
						HSSFCell pCell = rowData.createCell(1);
						pCell.setCellStyle(cellStyle);
						if (piRole.getUser() != null) {
							pCell.setCellValue(piRole.getUser().getFullName());
						} else {
							pCell.setCellValue("");
						}
					}

					else if (team.getId().equals(piRole.getTeamId())
							&& piRole.getSystemRole().getTitle().equals("Scrum Master")) {
						HSSFCell tCell = rowData.createCell(2);
						tCell.setCellStyle(cellStyle);
						if (piRole.getUser() != null) {
							tCell.setCellValue(piRole.getUser().getFullName());
						} else {
							tCell.setCellValue("");
						}
					}
				}
				index++;
			}
			ind = index;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return "teamroleExport";
	}

	/**
	 * Writes program and team role tables to one XLS sheet. type "all" writes both, "programrole"
	 * only program roles and "teamrole" only team roles; any other type writes an empty sheet.
	 * Teams follow the order of the teamSequence ids. Returns the path, or null after logging.
	 */
	@Override
	public String exportProgramAndTeamRoles(List<PiProgramRole> programRolesData, List<Team> teamList, String type, String[] teamSequence) {
		try {
			String fileName = new Date().getTime() + ".xls";
			String filePath = env.getProperty("temp.file.location") + fileName;
			
			HashMap<String,Team> teamListMap = new HashMap<>();
			List<Team> teams = new ArrayList<>();
			for (Team team : teamList) {
				teamListMap.put(team.getId(), team);
			}
			for (int i = 0; i < teamSequence.length; i++) {
				// Each id in teamSequence is resolved through teamList, which serves only as the
				// lookup for those ids.
				teams.add(teamListMap.get(teamSequence[i]));
			}

			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet wSheet = workbook.createSheet("Program Roles");
			HSSFCellStyle globalCellStyle = workbook.createCellStyle();
			int index = 0;

			String[] programRoleHeader = { "Name", "Role", "Email" };
			String[] completeHeader = { "Team", "Product Owner", "Scrum Master" };

			HSSFCellStyle cellHeaderStyleFont = workbook.createCellStyle();
			HSSFFont font = workbook.createFont();
			font.setBold(true);
			font.setFontName("Arial");
			font.setFontHeightInPoints((short) 12);
			cellHeaderStyleFont.setFont(font);
			short height = 500;

			if (type.equals("all")) {
				// Add program role header
				HSSFRow pRRow = wSheet.createRow(index);
				HSSFCell programHeaderCell = pRRow.createCell(0);
				HSSFCellStyle cellHeaderStyle = workbook.createCellStyle();
				cellHeaderStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cellHeaderStyle.setFont(font);
				pRRow.setHeight(height);
				cellHeaderStyle.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyle.setBorderTop(BorderStyle.THIN);
				cellHeaderStyle.setBorderRight(BorderStyle.THIN);
				cellHeaderStyle.setBorderLeft(BorderStyle.THIN);
				programHeaderCell.setCellStyle(cellHeaderStyleFont);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				programHeaderCell.setCellValue("Program Roles");
				index++;

				// Add program role data header
				HSSFRow wRow = wSheet.createRow(index);
				for (int j = 0; j < programRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(programRoleHeader[j]);
				}

				// Add program role data
				index = exportProgramRoles(programRolesData, wSheet, index, globalCellStyle);
				// exportProgramRoles returns the row after its last row, so adding 2 leaves two
				// blank rows before the team section.
				index = index + 2;

				// Add teams data header
				HSSFRow mainHeader = wSheet.createRow(index);
				HSSFCell mainHeaderCell = mainHeader.createCell(0);
				HSSFCellStyle mainHeaderCellStyle = workbook.createCellStyle();
				mainHeaderCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				mainHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont txtFont = workbook.createFont();
				txtFont.setFontName("Arial");
				txtFont.setFontHeightInPoints((short) 10);
				mainHeaderCellStyle.setFont(txtFont);
				mainHeaderCell.setCellStyle(cellHeaderStyleFont);
				mainHeader.setHeight(height);
				mainHeaderCellStyle.setBorderBottom(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderTop(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderRight(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderLeft(BorderStyle.THIN);
				mainHeaderCell.setCellValue("Team Roles");
				index++;

				// Add team data header
				HSSFRow tRow = wSheet.createRow(index);
				for (int j = 0; j < completeHeader.length; j++) {
					HSSFCell cell = tRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(completeHeader[j]);
				}

				// Add team data
				exportTeamRoles(programRolesData, teams, wSheet, index, globalCellStyle);
			} else if (type.equals("programrole")) {
				// Add program role header
				HSSFRow pRRow = wSheet.createRow(index);
				HSSFCell programHeaderCell = pRRow.createCell(0);
				HSSFCellStyle cellHeaderStyle = workbook.createCellStyle();
				cellHeaderStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont fontTwo = workbook.createFont();
				fontTwo.setFontName("Arial");
				fontTwo.setFontHeightInPoints((short) 10);
				fontTwo.setBold(true);
				cellHeaderStyle.setFont(fontTwo);
				programHeaderCell.setCellStyle(cellHeaderStyleFont);
				pRRow.setHeight(height);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				programHeaderCell.setCellValue("Program Roles");
				index++;

				// Add program role data header
				HSSFRow wRow = wSheet.createRow(index);
				for (int j = 0; j < programRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(programRoleHeader[j]);
				}

				// Add program role data
				exportProgramRoles(programRolesData, wSheet, index, globalCellStyle);

			} else if (type.equals("teamrole")) {
				// Add team data header
				HSSFRow mainHeader = wSheet.createRow(index);
				HSSFCell mainHeaderCell = mainHeader.createCell(0);
				HSSFCellStyle mainHeaderCellStyle = workbook.createCellStyle();
				mainHeaderCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				mainHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont txtFont = workbook.createFont();
				txtFont.setFontName("Arial");
				txtFont.setFontHeightInPoints((short) 10);
				mainHeaderCellStyle.setFont(txtFont);
				mainHeaderCell.setCellStyle(cellHeaderStyleFont);
				mainHeader.setHeight(height);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				mainHeaderCell.setCellValue("Team Roles");
				index++;

				// Add team data header
				HSSFRow tRow = wSheet.createRow(index);
				for (int j = 0; j < completeHeader.length; j++) {
					HSSFCell cell = tRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(completeHeader[j]);
				}

				// Add team data
				exportTeamRoles(programRolesData, teams, wSheet, index, globalCellStyle);
			}

			FileOutputStream file = new FileOutputStream(filePath);
			workbook.write(file);
			file.close();

			return filePath;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

    /**
     * Writes a capacity workbook. type "team" with a teamId gives one team's sheet: a title, the
     * team name with its sites, headers, a row per user and a team total row. "team" without a
     * teamId gives the program-level sheet, with a row per team and a total row. "All" gives the
     * program table followed by one block per team. Each capacity cell reads "capacity | assigned
     * (done)" in whole numbers.
     */
    @Override
    public String exportTeamCapacity(SessionBoard sessionBoard, List<PiTeamCapacity> teamsCapacity, PiTeamCapacity teamCapacity, String type,
                                     String teamId, List<Team> teamList, List<String> filteredColumns) {
        try {

            String fileName = new Date().getTime() + ".xls";

            String filePath = env.getProperty("temp.file.location") + fileName;
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet wSheet = workbook.createSheet("Teams Capacity");
            HSSFCellStyle globalCellStyle = workbook.createCellStyle();
            // Data rows start at row 2 by default, below the title and header rows. They start at
            // row 3 for a single team because of the extra team row.
            int index = 2;
            short height = 500;

            int value = 0;
            HSSFCellStyle sHeaderStyle = workbook.createCellStyle();
            HSSFFont fontextBold = workbook.createFont();
            fontextBold.setFontName("Arial");
            fontextBold.setFontHeight((short) 230);
            fontextBold.setBold(true);
            sHeaderStyle.setFont(fontextBold);
            sHeaderStyle.setBorderBottom(BorderStyle.THIN);
            sHeaderStyle.setBorderTop(BorderStyle.THIN);
            sHeaderStyle.setBorderRight(BorderStyle.THIN);
            sHeaderStyle.setBorderLeft(BorderStyle.THIN);
            HSSFCellStyle sHeaderStyletwo = workbook.createCellStyle();
            HSSFCellStyle sHeaderStyleThree = workbook.createCellStyle();
            sHeaderStyletwo.setFillForegroundColor(IndexedColors.GOLD.index);
            sHeaderStyletwo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            sHeaderStyle.setFont(fontextBold);

            if (type.equals("team") && PropertyValidator.isValid(teamId)) {
                index = 3;
                String teamName = "";
                String tLoc = "";
                HSSFRow sHeader = wSheet.createRow(0);
                sHeader.setHeight((short) 500);
                HSSFCell sCell = sHeader.createCell(0);
                HSSFRow sHeader2 = wSheet.createRow(1);
                HSSFCell sCell2 = sHeader2.createCell(0);
                HSSFCell sCell3 = sHeader2.createCell(1);
                sCell.setCellStyle(sHeaderStyle);
                sCell2.setCellStyle(sHeaderStyletwo);
                sCell3.setCellStyle(sHeaderStyleThree);

                sHeaderStyletwo.setBorderBottom(BorderStyle.THIN);
                sHeaderStyletwo.setBorderTop(BorderStyle.THIN);
                sHeaderStyletwo.setBorderRight(BorderStyle.THIN);
                sHeaderStyletwo.setBorderLeft(BorderStyle.THIN);

                sHeaderStyleThree.setBorderBottom(BorderStyle.THIN);
                sHeaderStyleThree.setBorderTop(BorderStyle.THIN);
                sHeaderStyleThree.setBorderRight(BorderStyle.THIN);
                sHeaderStyleThree.setBorderLeft(BorderStyle.THIN);

                wSheet.setColumnWidth(0, 10000);
                wSheet.setColumnWidth(1, 10000);
                sHeaderStyle.setFont(fontextBold);

                sCell.setCellValue("Team Capacity");
                for (int i = 0; i < teamList.size(); i++) {
                    if (teamList.get(i).getId().equals(teamId)) {
                        teamName = teamList.get(i).getTitle();
                        for (int j = 0; j < teamCapacity.getSites().size(); j++) {
                            // Sites print as "[ city, country, zone ]" groups, each preceded by
                            // three spaces.
                            tLoc = tLoc + "   [ " + teamCapacity.getSites().get(j).getCity() + ", "
                                + teamCapacity.getSites().get(j).getCountry() + ", "
                                + teamCapacity.getSites().get(j).getTimeZone() + " ]";
                        }
                    }
                }

                sCell2.setCellValue(teamName);
                sCell3.setCellValue(tLoc);
                value = 2;
            } else if (!PropertyValidator.isValid(teamId)) {

                HSSFRow sHeader = wSheet.createRow(0);
                HSSFCell sCell = sHeader.createCell(0);
                sCell.setCellStyle(sHeaderStyle);
                height = 500;
                sHeader.setHeight(height);
                sHeaderStyle.setBorderBottom(BorderStyle.THIN);
                sHeaderStyle.setBorderTop(BorderStyle.THIN);
                sHeaderStyle.setBorderRight(BorderStyle.THIN);
                sHeaderStyle.setBorderLeft(BorderStyle.THIN);
                sCell.setCellValue("Program Level Capacity");
                value = 1;
            }

            if (type.equals("team")) {

                HSSFRow wRow = wSheet.createRow(value);
                ArrayList<String> headers = new ArrayList<>();

                // Single-team headers start with "Name" and end with "Sum" plus the optional Role
                // and Location columns. Program-level headers start with "Team" and end with
                // "Total".
                if (PropertyValidator.isValid(teamId)) {
                    headers.add("Name");
                } else if (!PropertyValidator.isValid(teamId)) {
                    headers.add("Team");
                }

                for (Container container : sessionBoard.getContainers()) {
                    headers.add(container.getTitle());
                }

                if (!PropertyValidator.isValid(teamId)) {
                    headers.add("Total");
                } else if (PropertyValidator.isValid(teamId)) {
                    headers.add("Sum");
                    for (String f : filteredColumns) {
                        if (f.equals("Role")) {
                            headers.add("Role");
                        }
                        if (f.equals("Location")) {
                            headers.add("Location");
                        }
                    }
                }

                for (int i = 0; i < headers.size(); i++) {
                    HSSFCell cell = wRow.createCell((short) i);
                    HSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cell.setCellStyle(cellStyle);

                    wSheet.setColumnWidth(i, 5000);
                    cellStyle.setBorderBottom(BorderStyle.THIN);
                    cellStyle.setBorderTop(BorderStyle.THIN);
                    cellStyle.setBorderRight(BorderStyle.THIN);
                    cellStyle.setBorderLeft(BorderStyle.THIN);
                    cell.setCellValue(headers.get(i));
                }

                exportSingleCapacity(sessionBoard, teamsCapacity, teamCapacity, type, teamId, wSheet, index, teamList,
                    filteredColumns, globalCellStyle);
            } else if (type.equals("All")) {

                // In "All" mode the program table is written once, on the first capacity entry. A
                // team block then follows for each entry whose team title matches a teamList
                // title.
                index = 2;
                HSSFRow titleRow = wSheet.createRow(0);
                HSSFCell titleCell = titleRow.createCell(0);
                HSSFCellStyle titleCellStyle = workbook.createCellStyle();
                titleCell.setCellStyle(sHeaderStyle);
                wSheet.setColumnWidth(0, 5000);
                height = 500;
                titleRow.setHeight(height);
                titleCell.setCellValue("Program Level Capacity");

                for (int i = 0; i < teamsCapacity.size(); i++) {
                    if (i == 0) {
                        ArrayList<String> headers = new ArrayList<>();
                        headers.add("Team");
                        for (Container container : sessionBoard.getContainers()) {
                            headers.add(container.getTitle());
                        }
                        headers.add("Total");

                        HSSFRow wRow = wSheet.createRow(1);
                        for (int j = 0; j < headers.size(); j++) {
                            HSSFCell cell = wRow.createCell((short) j);
                            HSSFCellStyle cellStyle = workbook.createCellStyle();
                            cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            cell.setCellStyle(cellStyle);
                            wSheet.setColumnWidth(j, 5000);
                            cellStyle.setBorderBottom(BorderStyle.THIN);
                            cellStyle.setBorderTop(BorderStyle.THIN);
                            cellStyle.setBorderRight(BorderStyle.THIN);
                            cellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellValue(headers.get(j));
                        }

                        // exportSingleCapacity returns the index of its totals row, so adding 2
                        // leaves one blank row before the "Teams Capacity" title.
                        index = exportSingleCapacity(sessionBoard, teamsCapacity, null, "team", null, wSheet, index, teamList, filteredColumns,
                            globalCellStyle);

                        index += 2;

                        if (teamList.size() > 0) {
                            titleRow = wSheet.createRow(index);
                            titleCell = titleRow.createCell(0);
                            titleCellStyle = workbook.createCellStyle();
                            titleCellStyle.setBorderBottom(BorderStyle.THIN);
                            titleCellStyle.setBorderTop(BorderStyle.THIN);
                            titleCellStyle.setBorderRight(BorderStyle.THIN);
                            titleCellStyle.setBorderLeft(BorderStyle.THIN);
                            titleCellStyle.setFont(fontextBold);
                            titleCell.setCellStyle(titleCellStyle);
                            wSheet.setColumnWidth(0, 5000);
                            titleRow.setHeight(height);
                            titleCell.setCellValue("Teams Capacity");
                            index++;
                        }
                    }

                    for (int j = 0; j < teamList.size(); j++) {
                        if (teamList.get(j).getTitle().equals(teamsCapacity.get(i).getTeam().getTitle())) {

                            String tLoc = "";
                            HSSFRow tRow = wSheet.createRow(index);
                            HSSFCell tCell = tRow.createCell(0);
                            HSSFCell lCell = tRow.createCell(1);
                            HSSFCellStyle tCellStyle = workbook.createCellStyle();
                            tCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                            tCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            tCell.setCellStyle(tCellStyle);

                            tCellStyle.setBorderBottom(BorderStyle.THIN);
                            tCellStyle.setBorderTop(BorderStyle.THIN);
                            tCellStyle.setBorderRight(BorderStyle.THIN);
                            tCellStyle.setBorderLeft(BorderStyle.THIN);

                            wSheet.setColumnWidth(0, 15000);

                            for (int k = 0; k < teamsCapacity.get(i).getSites().size(); k++) {
                                tLoc = tLoc + "   [ " + teamsCapacity.get(i).getSites().get(k).getCity() + ", "
                                    + teamsCapacity.get(i).getSites().get(k).getCountry() + ", "
                                    + teamsCapacity.get(i).getSites().get(k).getTimeZone() + " ]";
                            }

                            tCell.setCellValue(teamsCapacity.get(i).getTeam().getTitle());
                            lCell.setCellValue(tLoc);

                            index++;
                            HSSFRow wRow = wSheet.createRow(index);
                            ArrayList<String> headers = new ArrayList<>();
                            headers.add("Name");
                            for (Container container : sessionBoard.getContainers()) {
                                headers.add(container.getTitle());
                            }
                            headers.add("Sum");

                            for (String f : filteredColumns) {
                                if (f.equals("Role")) {
                                    headers.add("Role");
                                }
                                if (f.equals("Location")) {
                                    headers.add("Location");
                                }
                            }

                            for (int k = 0; k < headers.size(); k++) {
                                HSSFCell cell = wRow.createCell((short) k);
                                HSSFCellStyle cellStyle = workbook.createCellStyle();
                                cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                cell.setCellStyle(cellStyle);
                                cellStyle.setBorderBottom(BorderStyle.THIN);
                                cellStyle.setBorderTop(BorderStyle.THIN);
                                cellStyle.setBorderRight(BorderStyle.THIN);
                                cellStyle.setBorderLeft(BorderStyle.THIN);
                                wSheet.setColumnWidth(k, 5000);
                                cell.setCellValue(headers.get(k));
                            }

                            index++;

                            // Each team block is written in single-team mode. Its returned totals
                            // row plus 2 leaves one blank row before the next block.
                            index = exportSingleCapacity(sessionBoard, teamsCapacity, teamsCapacity.get(i), "team",
                                teamsCapacity.get(i).getTeam().getId(), wSheet, index, teamList, filteredColumns, globalCellStyle);

                            index += 2;
                        }
                    }
                }
            }

            FileOutputStream file = new FileOutputStream(filePath);
            workbook.write(file);
            file.close();

            return filePath;

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }

    /**
     * Appends a number as text, without a decimal part when it is whole: 3.0 becomes "3" and 3.5
     * stays "3.5".
     */
    private void convertDoubleToInt(ArrayList<String> rowData, Double number) {
        int intSumValue = number.intValue();
        if (number.doubleValue() == intSumValue) {
            rowData.add(String.valueOf(intSumValue));
        } else {
            rowData.add(String.valueOf(number));
        }
    }

    /**
     * Writes capacity rows from row index and returns the index of the totals row it wrote last.
     * Assigned and done figures sum the story points of the board's user stories, loaded once
     * here. Team and program sprint totals read each user's containersCapacity by sprint index, so
     * that list must follow the order of the board's containers.
     */
    public int exportSingleCapacity(SessionBoard sessionBoard, List<PiTeamCapacity> teamsCapacity, PiTeamCapacity teamCapacity, String type, String teamId,
                                    HSSFSheet wSheet, int index, List<Team> teamList, List<String> filteredColumns,
                                    HSSFCellStyle globalCellStyle) throws Exception {
        List<Item> boardItems = itemRepository.findBySessionBoardsInAndType(Collections.singletonList(sessionBoard), "UserStory");
        if (type.equals("team") && PropertyValidator.isValid(teamId)) {
            for (PiUserCapacity userCapacity : teamCapacity.getUsersCapacity()) {
                ArrayList<String> rowData = new ArrayList<>();
                HSSFRow wRows = wSheet.createRow(index);
                rowData.add(userCapacity.getUser().getFullName());
                for (PiContainerCapacity containerCapacity : userCapacity.getContainersCapacity()) {
                    // Assigned counts the team's stories in this sprint whose assignee text equals
                    // the user's full name. Done adds the condition that the status category is
                    // "Done".
                    Double assignedUserCapacityByTeam = assignedUserItemsCapacityBySprint(
                            teamCapacity.getTeam(), userCapacity.getUser(), containerCapacity.getContainerId(), boardItems);
                    Double doneUserCapacityBySprint = doneUserItemsCapacityBySprint(
                            teamCapacity.getTeam(), userCapacity.getUser(), containerCapacity.getContainerId(), boardItems);
                    // Capacity is rounded to two decimals and then truncated by the int cast:
                    // 7.996 formats as "8.00" and shows 8, while 7.5 shows 7.
                    double userCapacityBySprint = Double.parseDouble(formatTwoDecimals(containerCapacity.getCapacity()));
                    // With a capacity of 8, assigned stories of 5 and 3, and one done story of 3,
                    // the cell reads "8 | 8 (3)".
                    String dataValue = (int) userCapacityBySprint + " | " + assignedUserCapacityByTeam.intValue() + " (" + doneUserCapacityBySprint.intValue() + ")";
                    rowData.add(dataValue);
                }
                Double assignedUserCapacity = assignedUserItemsCapacity(teamCapacity.getTeam(), userCapacity.getUser(), boardItems);
                Double doneUserCapacity = doneUserItemsCapacity(teamCapacity.getTeam(), userCapacity.getUser(), boardItems);
                Double totalUserCapacity = sumOfUserCapacity(userCapacity);
                String dataValue = totalUserCapacity.intValue() + " | " + assignedUserCapacity.intValue() + " (" + doneUserCapacity.intValue() + ")";
                rowData.add(dataValue);

                int cellNum=0;
                for (int j = 0; j < rowData.size(); j++) {
                    cellNum=j;
                    HSSFCell cell = wRows.createCell((short) j);
                    globalCellStyle.setBorderBottom(BorderStyle.THIN);
                    globalCellStyle.setBorderTop(BorderStyle.THIN);
                    globalCellStyle.setBorderRight(BorderStyle.THIN);
                    globalCellStyle.setBorderLeft(BorderStyle.THIN);
                    cell.setCellStyle(globalCellStyle);
                    cell.setCellValue(rowData.get(j));
                }
                String userRole = "";
                String userLocation = "";
                // Optional columns are appended after the capacity cells
                for (String allowedFilters: filteredColumns
                ) {
                    if (allowedFilters.equals("Role") && userCapacity.getSystemRole() != null) {
                            userRole = userCapacity.getSystemRole().getTitle();
                            // Optional columns follow the last capacity column in filteredColumns
                            // order. The column position advances only when a value is written, so
                            // for a user with no role the location takes the role's place.
                            cellNum=cellNum+1;
                            HSSFCell cell = wRows.createCell((short)cellNum);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(userRole);

                    }
                    if(allowedFilters.equals("Location") && userCapacity.getSite() != null){
                            userLocation = userCapacity.getSite().getCity();
                            cellNum=cellNum+1;
                            HSSFCell cell = wRows.createCell((short)cellNum);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(userLocation);
                        }

                }
                index++;
            }

            HSSFRow wRows = wSheet.createRow(index);
            ArrayList<String> rowData = new ArrayList<>();
            rowData.add("Team Capacity");
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                Double assignedTeamCapacityBySprint = assignedTeamItemsCapacityBySprint(teamCapacity.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                Double doneTeamCapacityBySprint = doneTeamItemsCapacityBySprint(teamCapacity.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                // A team's per-sprint capacity is the sum of every user's capacity at sprint index
                // i.
                Double totalTeamCapacityBySprint = sumOfSprintCapacity(teamCapacity, null, i);
                String dataValue = totalTeamCapacityBySprint.intValue() + " | " + assignedTeamCapacityBySprint.intValue() + " (" + doneTeamCapacityBySprint.intValue() + ")";
                rowData.add(dataValue);

            }
            Double assignedTeamCapacity = assignedTeamItemsCapacity(teamCapacity.getTeam(), boardItems);
            Double doneTeamCapacity = doneTeamItemsCapacity(teamCapacity.getTeam(), boardItems);
            Double totalTeamCapacity = sumOfTeamCapacity(teamCapacity);
            String dataValue = totalTeamCapacity.intValue() + " | " + assignedTeamCapacity.intValue() + " (" + doneTeamCapacity.intValue() + ")";
            rowData.add(dataValue);

            for (int j = 0; j < rowData.size(); j++) {
                HSSFCell cell = wRows.createCell((short) j);
                globalCellStyle.setBorderBottom(BorderStyle.THIN);
                globalCellStyle.setBorderTop(BorderStyle.THIN);
                globalCellStyle.setBorderRight(BorderStyle.THIN);
                globalCellStyle.setBorderLeft(BorderStyle.THIN);
                cell.setCellStyle(globalCellStyle);
                cell.setCellValue(rowData.get(j));
            }

        } else if (type.equals("team") && !PropertyValidator.isValid(teamId)) {
            // Writes one row per capacity entry whose team title matches a teamList title, in
            // teamsCapacity order.
            for (PiTeamCapacity tc : teamsCapacity) {
                for (int count = 0; count < teamList.size(); count++) {
                    if (tc.getTeam().getTitle().equals(teamList.get(count).getTitle())) {
                        ArrayList<String> rowData = new ArrayList<>();
                        HSSFRow wRows = wSheet.createRow(index);
                        rowData.add(tc.getTeam().getTitle());
                        for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                            Double assginedTeamCapacityBySprint = assignedTeamItemsCapacityBySprint(tc.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                            Double doneTeamCapacityBySprint = doneTeamItemsCapacityBySprint(tc.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                            Double totalTeamCapacityBySprint = sumOfSprintCapacity(tc, null, i);
                            String dataValue = totalTeamCapacityBySprint.intValue() + " | " + assginedTeamCapacityBySprint.intValue() + " (" + doneTeamCapacityBySprint.intValue() + ")";
                            rowData.add(dataValue);

                        }
                        Double assignedTeamCapcity = assignedTeamItemsCapacity(tc.getTeam(), boardItems);
                        Double doneTeamCapacity = doneTeamItemsCapacity(tc.getTeam(), boardItems);
                        Double totalTeamCapacity = sumOfTeamCapacity(tc);
                        String dataValue = totalTeamCapacity.intValue() + " | " + assignedTeamCapcity.intValue() + " (" + doneTeamCapacity.intValue() + ")";
                        rowData.add(dataValue);

                        for (int j = 0; j < rowData.size(); j++) {
                            HSSFCell cell = wRows.createCell((short) j);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(rowData.get(j));
                        }
                        index++;
                    }

                }

            }
            HSSFRow wRows = wSheet.createRow(index);
            ArrayList<String> rowData = new ArrayList<>();
            rowData.add("");
            List<PiTeamCapacity> selectedTeamCapacity = new ArrayList<>();
            for (Team selectedTeam : teamList) {
                for (PiTeamCapacity tc : teamsCapacity) {
                    if (selectedTeam.getId().equals(tc.getTeam().getId())) {
                        selectedTeamCapacity.add(tc);
                    }
                }
            }
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                // The program totals take assigned and done points over every entry of
                // teamsCapacity. The capacity figure covers only the entries in
                // selectedTeamCapacity.
                Double assignedSprintCapacity = assignedItemsCapacityBySprint(teamsCapacity, sessionBoard.getContainers().get(i), boardItems);
                Double doneSprintItemsCapacity = doneItemsCapacityBySprint(teamsCapacity, sessionBoard.getContainers().get(i), boardItems);
                Double allSprintItemsCapacity = sumOfSprintCapacity(null, selectedTeamCapacity, i);
                String dataValue = allSprintItemsCapacity .intValue()+ " | " + assignedSprintCapacity.intValue() + " (" + doneSprintItemsCapacity.intValue() + ")";
                rowData.add(dataValue);

            }
            Double assignedCapacity = assignedItemsCapacity(teamsCapacity, boardItems);
            Double allDoneItemsCapacity = doneItemsCapacity(teamsCapacity, boardItems);
            Double allItemsCapacity = sumOfAllUserCapacityOfAllTeams(selectedTeamCapacity);
            String dataValue = allItemsCapacity.intValue() + " | " + assignedCapacity.intValue() + " (" + allDoneItemsCapacity.intValue() + ")";
            rowData.add(dataValue);

            for (int j = 0; j < rowData.size(); j++) {
                HSSFCell cell = wRows.createCell((short) j);
                globalCellStyle.setBorderBottom(BorderStyle.THIN);
                globalCellStyle.setBorderTop(BorderStyle.THIN);
                globalCellStyle.setBorderRight(BorderStyle.THIN);
                globalCellStyle.setBorderLeft(BorderStyle.THIN);
                cell.setCellStyle(globalCellStyle);
                cell.setCellValue(rowData.get(j));
            }

        }
        return index;
    }

    /**
     * An item placed with several teams appears once per matching team in the flattened list, so
     * its points count once for each team.
     */
    private List<Item> doneItems(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterDoneItemsByTeam(tc.getTeam(), items).stream())
                .collect(Collectors.toList());
    }

    /**
     * Assigned items are flattened the same way, so a shared item counts once per team.
     */
    private List<Item> assignedItems(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterAssignedItemsByTeam(tc.getTeam(), items).stream())
                .collect(Collectors.toList());
    }

    /**
     * This method and the following ones only combine a filter with calculateTotalStoryPoints;
     * each one's name states its team, sprint or user scope.
     */
    private Double assignedItemsCapacity(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedItems(teamCapacities, items));
    }

    private Double doneItemsCapacity(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneItems(teamCapacities, items));
    }

    private List<Item> doneItemsBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterDoneItemsByTeamAndSprint(tc.getTeam(), sprint.getId(), items).stream())
                .collect(Collectors.toList());
    }

    private List<Item> assignedItemsBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterAssignedItemsByTeamAndSprint(tc.getTeam(), sprint.getId(), items).stream())
                .collect(Collectors.toList());
    }

    private Double assignedItemsCapacityBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedItemsBySprint(teamCapacities, sprint, items));
    }

    private Double doneItemsCapacityBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneItemsBySprint(teamCapacities, sprint, items));
    }

    private List<Item> doneTeamItems(Team team, List<Item> items) throws Exception {
        return filterDoneItemsByTeam(team, items);
    }

    private List<Item> assignedTeamItems(Team team, List<Item> items) throws Exception {
        return filterAssignedItemsByTeam(team, items);

    }

    private Double assignedTeamItemsCapacity(Team team, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedTeamItems(team, items));
    }

    private Double doneTeamItemsCapacity(Team team, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneTeamItems(team, items));
    }

    private List<Item> doneTeamItemsBySprint(Team team, String sprint, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndSprint(team, sprint, items);

    }

    private Double doneTeamItemsCapacityBySprint(Team team, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneTeamItemsBySprint(team, sprint.getId(), items));
    }

    private List<Item> assignedTeamItemsBySprint(Team team, String sprint, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndSprint(team, sprint, items);
    }

    private Double assignedTeamItemsCapacityBySprint(Team team, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedTeamItemsBySprint(team, sprint.getId(), items));
    }

    private List<Item> doneUserItems(Team team, User user, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndUser(team, user, items);
    }

    private Double doneUserItemsCapacity(Team team, User user, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneUserItems(team, user, items));
    }

    private List<Item> assignedUserItems(Team team, User user, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndUser(team, user, items);
    }

    private Double assignedUserItemsCapacity(Team team, User user, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedUserItems(team, user, items));
    }

    private List<Item> doneUserItemsBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return filterDoneItemsByTeamSprintAndUser(team, user, sprint, items);
    }

    private List<Item> assignedUserItemsBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamSprintAndUser(team, user, sprint, items);
    }

    private Double assignedUserItemsCapacityBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedUserItemsBySprint(team, user, sprint, items));
    }

    private Double doneUserItemsCapacityBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneUserItemsBySprint(team, user, sprint, items));
    }

    /**
     * Done means status category "Done". Membership means that any team container of the item
     * belongs to the team. The item's status must be non-null.
     */
    private List<Item> filterDoneItemsByTeam(Team team, List<Item> items) {
        return items.stream()
                .filter(item -> "Done".equals(item.getStatus().getCategory())
                        && PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> tc.getTeam().getId().equals(team.getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterAssignedItemsByTeamAndUser(Team team, User user, List<Item> items) throws Exception {
        return filterAssignedItemsByTeam(team, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }

    /**
     * The sprint condition is checked across all team containers, separately from the team
     * condition. An item in (T1, S1) and (T2, S2) therefore counts for T1 in sprint S2.
     */
    private List<Item> filterDoneItemsByTeamAndSprint(Team team, String sprintId, List<Item> items) {
        return filterDoneItemsByTeam(team, items).stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> sprintId.equals(tc.getContainer().getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterDoneItemsByTeamAndUser(Team team, User user, List<Item> items) throws Exception {
        return filterDoneItemsByTeam(team, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }

    private List<Item> filterDoneItemsByTeamSprintAndUser(Team team, User user, String sprintId, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndSprint(team, sprintId, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());

    }

    /**
     * Assigned here means placed with the team, whatever the status.
     */
    private List<Item> filterAssignedItemsByTeam(Team team, List<Item> items) {
        return items.stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> tc.getTeam().getId().equals(team.getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterAssignedItemsByTeamAndSprint(Team team, String sprintId, List<Item> items) {
        return filterAssignedItemsByTeam(team, items).stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> sprintId.equals(tc.getContainer().getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterAssignedItemsByTeamSprintAndUser(Team team, User user, String sprintId, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndSprint(team, sprintId, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }

    /**
     * Null story points count as 0, and an empty list sums to 0.
     */
    private Double calculateTotalStoryPoints(List<Item> items) throws Exception {
        return items.stream()
                .mapToDouble(item -> item.getStoryPoints() != null ? item.getStoryPoints().doubleValue() : 0.0)
                .sum();
    }

    /**
     * Joins the user's trimmed first and last names with one space, lowercases the result, and
     * compares it case-insensitively with the item's Jira assignee text or its tfsFieldByKey
     * AssignedTo value. A first name " A " and last name "B" match an assignee "a b". A user with
     * no name never matches.
     */
    private boolean isAssignedToUser(Item item, User user) {
        String fullName = Stream.of(user.getFirstName(), user.getLastName())
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.joining(" "));

        if (fullName.isEmpty()) {
            return false;
        }

        String normalizedFullName = fullName.toLowerCase();

        // Jira assignee check
        if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
            String assignee = item.getJiraFieldTextByKey().get("assignee");
            if (assignee != null && normalizedFullName.equals(assignee.toLowerCase())) {
                return true;
            }
        }

        // TFS assigned to check
        if (PropertyValidator.isValid(item.getTfsFieldByKey())) {
            String assignedTo = (String) item.getTfsFieldByKey().get("AssignedTo");
            if (assignedTo != null && normalizedFullName.equals(assignedTo.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums the capacity at sprintIndex for every user of one team when teamCapacity is valid, and
     * otherwise for every team in teamsCapacity. Values pass through float and are rounded to two
     * decimals after each addition, so 2.25 and 3.5 give 5.75.
     */
    Double sumOfSprintCapacity(PiTeamCapacity teamCapacity, List<PiTeamCapacity> teamsCapacity, int sprintIndex) {
        Double sum = Double.valueOf(0);
        if (PropertyValidator.isValid(teamCapacity)) {
            for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
                sum = sum + uc.getContainersCapacity().get(sprintIndex).getCapacity().floatValue();
                sum = Double.parseDouble(formatTwoDecimals(sum));
            }
        } else {
            for (PiTeamCapacity tc : teamsCapacity) {
                for (PiUserCapacity uc : tc.getUsersCapacity()) {
                    sum = sum + uc.getContainersCapacity().get(sprintIndex).getCapacity().floatValue();
                    sum = Double.parseDouble(formatTwoDecimals(sum));
                }
            }
        }

        return sum;
    }

    /**
     * Sums one user's capacities over all sprints, rounding to two decimals after each step.
     */
    Double sumOfUserCapacity(PiUserCapacity uc) {
        Double sum = Double.valueOf(0);
        for (PiContainerCapacity cc : uc.getContainersCapacity()) {

            sum = sum + cc.getCapacity().floatValue();
            sum = Double.parseDouble(formatTwoDecimals(sum));
        }
        return sum;
    }

    /**
     * Adds each user's rounded total and rounds the running sum again.
     */
    Double sumOfAllUserCapacity(PiTeamCapacity teamCapacity) {
        double sum = 0;
        for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
            sum += sumOfUserCapacity(uc);
            sum = Double.parseDouble(formatTwoDecimals(sum));
        }
        return sum;
    }

    /**
     * Sums the team totals across teams, rounding after each addition.
     */
    Double sumOfAllUserCapacityOfAllTeams(List<PiTeamCapacity> teamsCapacity) {
        Double sum = Double.valueOf(0);
        for (PiTeamCapacity teamCapacity : teamsCapacity) {
            sum = sum + sumOfAllUserCapacity(teamCapacity);
            sum = Double.parseDouble(formatTwoDecimals(sum));
        }
        return sum;
    }

	// Sums all container capacities of the team's users, rounding to two decimals after each step
	Double sumOfTeamCapacity(PiTeamCapacity teamCapacity) {
		// Two users with capacities 1.5 and 2, and 3, accumulate 1.5, then 3.5, then 6.5.
		Double sum = 0.0;
		for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
			for (PiContainerCapacity cc : uc.getContainersCapacity()) {
				sum = sum + cc.getCapacity().floatValue();
				sum = Double.parseDouble(formatTwoDecimals(sum));
			}
		}
		return sum;
	}

	// Formats whole numbers without a decimal part
	public static String fmt(double d) {
		// A value equal to its long cast prints without a decimal part, for example 3.0 as "3".
		// Other values print through Double.toString, for example 2.5.
		if (d == (long) d) {
			return String.format("%d", Long.valueOf((long) d));
		}
		return String.format("%s", Double.valueOf(d));
	}

	/**
	 * Writes a question-by-team answer grid, with questions down column 0 and the selected teams
	 * across. Each cell holds the answer whose team title equals the column header and whose
	 * question id matches the row's question. The first header reports how many selected teams
	 * gave at least one non-empty answer, such as "SOS Sync Questions  2/3 Teams". The path is
	 * returned even after a logged failure.
	 */
	@Override
	public String exportQuestionAnswers(List<Team> selectedTeams, List<Question> questions, List<Answer> answers,
			int totalTeams) {
		HashMap<String, Team> selectedTeamMap = new HashMap<String, Team>();
		for (Team team : selectedTeams) {
			selectedTeamMap.put(team.getId(), team);
		}
		String fileName = new java.util.Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;
		int maxSize = selectedTeams.size();
		try {
			String[] teamRoleHeader = new String[maxSize];
			String[] header = new String[maxSize + 1];
			header[0] = ("SOS Sync Questions");
			for (int i = 0; i < selectedTeams.size(); i++) {
				teamRoleHeader[i] = selectedTeams.get(i).getTitle().toString();
				header[i + 1] = selectedTeams.get(i).getTitle().toString();
			}

			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet wSheet = workbook.createSheet("Planning SOS");
			HSSFRow wRow = wSheet.createRow(0);
			HSSFCellStyle qCellStyle = workbook.createCellStyle();
			qCellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			qCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			HSSFCell questionHeader = wRow.createCell(0);
			questionHeader.setCellStyle(qCellStyle);
			qCellStyle.setBorderBottom(BorderStyle.THIN);
			qCellStyle.setBorderTop(BorderStyle.THIN);
			qCellStyle.setBorderRight(BorderStyle.THIN);
			qCellStyle.setBorderLeft(BorderStyle.THIN);
			// A width of 15000 gives the question column about 58 characters.
			wSheet.setColumnWidth(0, 15000);
			HashMap<String, String> voteByTeams = new HashMap<String, String>();
			if (selectedTeams.size() > 0) {
				for (int j = 1; j <= teamRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(teamRoleHeader[j - 1]);
				}
			}
			int index = 0;

			for (int k = 0; k < questions.size(); k++) {
				index = k + 1;
				HSSFRow answerDataRow = wSheet.createRow(index);
				for (int j = 0; j < header.length; j++) {
					HSSFCell dataCell = answerDataRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setWrapText(true);
					dataCell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					if (header[j].equals("SOS Sync Questions")) {
						dataCell.setCellValue(questions.get(k).getQuestionText());
					} else {
						if (selectedTeams.size() > 0) {
							for (int answer = 0; answer < answers.size(); answer++) {
								// Answers are matched by team title, so two teams with the same
								// title share a column's answers.
								if (answers.get(answer).getTeam().getTitle().equals(header[j])
										&& questions.get(k).getId().equals(answers.get(answer).getQuestion().getId())) {
									if (answers.get(answer).getSelectedAnswer() != null) {
										dataCell.setCellValue(answers.get(answer).getSelectedAnswer());
									} else {
										dataCell.setCellValue("");
									}

									if (answers.get(answer).getSelectedAnswer() != null
											&& !answers.get(answer).getSelectedAnswer().equals("")) {

										// A team counts as having answered after any non-empty
										// answer to any question; only selected teams are counted
										// below.
										voteByTeams.put(answers.get(answer).getTeam().getId(),
												answers.get(answer).getTeam().getId());
									}

								}
							}

						}
					}

				}
			}
			Integer countOfquestionAnsweredByTeam = 0;
			for (String teamId : voteByTeams.keySet()) {
				if (PropertyValidator.isValid(selectedTeamMap.get(teamId))) {
					countOfquestionAnsweredByTeam = countOfquestionAnsweredByTeam + 1;

				}
			}
			// The header cell is filled last, once the count is known.
			questionHeader.setCellValue("SOS Sync Questions  " + countOfquestionAnsweredByTeam + "/"
					+ selectedTeams.size() + " Teams");
			FileOutputStream file = new FileOutputStream(filePath);
			workbook.write(file);
			file.close();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return filePath;
	}

	/**
	 * Exports objective rows grouped by their "groupId" value. CSV output goes through
	 * writeNewObjectiveCSVFile. XLS output has a "New Format" sheet only when OKR is enabled, and
	 * always an "Old Format" sheet. The writers change the column list and, for the old format,
	 * the group data, so the new-format sheet must be written first.
	 */
	@Override
	public String exportNewObjectiveData(int exportAs, List<HashMap<String, Object>> data,
			List<HashMap<String, String>> columns, String sessionId, List<Object> groupIds,
			HashMap<String, Double> groupCompletions) {

		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
		// Rows keep their original order within each group, and groupIds fixes the order in which
		// groups are written.
		Map<Object, List<HashMap<String, Object>>> groupedData = data.stream()
				.collect(Collectors.groupingBy(item -> item.get("groupId")));

		if (exportAs == 0) {
			return writeNewObjectiveCSVFile(groupedData, columns, objectiveMenuPermission, groupIds);
		} else {
			try {

				String fileName = new java.util.Date().getTime() + ".xls";
				String filePath = env.getProperty("temp.file.location") + fileName;
				FileOutputStream file = new FileOutputStream(filePath);
				HSSFWorkbook workbook = new HSSFWorkbook();
				// The XLS path needs the module configuration to exist, because its flags are read
				// without a null check.
				if (objectiveMenuPermission.getOkrEnabled()) {
					HSSFSheet worksheet = workbook.createSheet("New Format");
					writeNewObjectiveExcelFile(worksheet, workbook, groupedData, columns, objectiveMenuPermission,
							groupIds, groupCompletions);
				}
				HSSFSheet worksheet2 = workbook.createSheet("Old Format");
				exportObjectivesOnOldModel(worksheet2, workbook, groupedData, columns, objectiveMenuPermission, groupIds,
						groupCompletions);
				workbook.write(file);
				file.close();
				return filePath;
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return "";
			}
		}
	}

	/**
	 * Writes grouped objective rows as CSV. Column visibility is first adjusted from the module
	 * configuration by setting each column's "isShow", and the header is the "value" captions of
	 * the visible columns. Row values are kept only for the keys of visible columns and copied
	 * under fixed captions. A visible column therefore shows data only when its caption equals one
	 * of those captions.
	 */
	private String writeNewObjectiveCSVFile(Map<Object, List<HashMap<String, Object>>> list,
			List<HashMap<String, String>> columns, ModuleConfiguration objectiveMenuPermission,
			List<Object> groupIds) {
		ICsvMapWriter csvMapWriter = null;
		String filePath = null;

		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			columns.forEach(column -> {
				if (!objectiveMenuPermission.getBVAchievementEnabled()
						&& (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
					column.put("isShow", "false");
				}
				if (!objectiveMenuPermission.getStatusEnabled()
						&& (column.get("key").equals("objectiveStatus") || column.get("key").equals("objectiveDescription"))) {
					column.put("isShow", "false");
				}

				if (objectiveMenuPermission.isOkrStatusEnabled() == false
						&& (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
					column.put("isShow", "false");
				}

				// With the OKR BV setting on, the group name column is forced visible; with it
				// off, the key-result columns are hidden.
				if (!objectiveMenuPermission.getOkrBVAchievementEnabled()) {
					if (column.get("key").equals("keyResult") || column.get("key").equals("okrBvPlanned")
							|| column.get("key").equals("okrBvActual") || column.get("key").equals("keyResultLinkCardsId")
							|| column.get("key").equals("objectiveIds") || column.get("key").equals("progress")
							|| column.get("key").equals("targetValue")) {
						column.put("isShow", "false");
					}
				} else if (column.get("key").equals("groupName")) {
					column.put("isShow", "true");
				}

				if (!objectiveMenuPermission.getOkrEnabled() && column.get("key").equals("keyResultId")) {
					column.put("isShow", "false");
				}
			});
		}

		List<HashMap<String, String>> filteredList = columns.stream()
				.filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());

		try {
			{
				String fileName = new java.util.Date().getTime() + ".csv";
				filePath = env.getProperty("temp.file.location") + fileName;
				FileOutputStream os = new FileOutputStream(filePath);
				csvMapWriter = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
				final String[] completeHeader = new String[filteredList.size()];
				for (int j = 0; j < filteredList.size(); j++) {
					final HashMap<String, String> column = filteredList.get(j);
					// Header text is the column's "value" caption, while rows are matched by its
					// "key".
					completeHeader[j] = column.get("value");
				}
				csvMapWriter.writeHeader(completeHeader);

				final ICsvMapWriter finalRowWriter = csvMapWriter;

				groupIds.forEach(groupId -> {
					List<HashMap<String, Object>> data = list.get(groupId);
					List<HashMap<String, String>> rowData = new ArrayList<HashMap<String, String>>();
					if (PropertyValidator.isValid(data)) {
						data.forEach(mp -> {
							HashMap<String, String> rowMap = new HashMap<String, String>();

							mp.forEach((key, value) -> {
								String stringValue = PropertyValidator.isValid(value) ? value.toString() : "";
								int colIndex = findIndexByKey(filteredList, key);
								if (colIndex != -1) {
									// "Objective-Committed" prints as "Normal", and any other
									// objective type as "Uncommitted".
									if (key.equals("objectiveType")) {
										if (stringValue.equals("Objective-Committed")) {
											stringValue = "Normal";
										} else {
											stringValue = "Uncommitted";
										}
									}
									rowMap.put(key, stringValue);
								}
							});
							rowData.add(rowMap);
						});
						try {
							for (final HashMap<String, String> row : rowData) {
								String a = "";
								// The double-brace map copies each kept value under its fixed
								// caption. Values that fail PropertyValidator.isValid are left
								// out, so the writer prints them as empty.
								final HashMap<String, String> newRowData = new HashMap<String, String>() {
									{
										if (PropertyValidator.isValid((Object) row.get("groupName"))) {

											put("Objective Group Name", row.get("groupName").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveId"))) {

											put("Objective Id", row.get("objectiveId").toString());

										}
										if (PropertyValidator.isValid((Object) row.get("objectiveName"))) {

											put("Objective Title", row.get("objectiveName").toString());

										}

										if (PropertyValidator.isValid((Object) row.get("objectiveStatus"))) {
											put("Objective Status", row.get("objectiveStatus"));
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveDescription"))) {
											put("Objective Description", row.get("objectiveDescription"));
										}

										if (PropertyValidator.isValid((Object) row.get("completion"))) {
											put("Completion %", row.get("completion"));
										}

										if (PropertyValidator.isValid((Object) row.get("bvPlan"))) {
											put("BV Plan", row.get("bvPlan"));
										}

										if (PropertyValidator.isValid((Object) row.get("bvActual"))) {
											put("BV Actual", row.get("bvActual"));
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveType"))) {
											put("Objective Type", row.get("objectiveType"));
										}

										if (PropertyValidator.isValid((Object) row.get("linkedItems"))) {
											put("Linked Items", row.get("linkedItems").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("keyResult"))) {
											put("Key Result", row.get("keyResult").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("okrStatus"))) {
											put("KR Status", row.get("okrStatus"));
										}
										if (PropertyValidator.isValid((Object) row.get("okrDescription"))) {
											put("KR Description", row.get("okrDescription"));
										}

										if (PropertyValidator.isValid((Object) row.get("okrBvPlanned"))) {
											put("KR BV Planned", row.get("okrBvPlanned"));
										}

										if (PropertyValidator.isValid((Object) row.get("okrBvActual"))) {
											put("KR BV Actual", row.get("okrBvActual"));
										}

										if (PropertyValidator.isValid((Object) row.get("keyResultLinkCardsId"))) {

											put("Key Result Link Cards Id", row.get("keyResultLinkCardsId").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveIds"))) {
											put("Objective Ids", row.get("objectiveIds").toString());
										}
										if (PropertyValidator.isValid((Object) row.get("keyResultId"))) {
											put("Key Result Id", row.get("keyResultId").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("targetValue"))) {
											put("Target Value", row.get("targetValue"));
										}

										if (PropertyValidator.isValid((Object) row.get("progress"))) {
											put("Progress %", row.get("progress"));
										}

									}
								};
								finalRowWriter.write(newRowData, completeHeader);
							}
						} catch (IOException e1) {
							// IOExceptions inside the lambda are rethrown unchecked and reach the
							// outer catch, which logs them and returns null.
							throw new RuntimeException(e1);
						}
					}
				});

				csvMapWriter.close();
				os.close();
				return filePath;
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Writes the new-format objective sheet group by group, in groupIds order. Each group gets a
	 * title row with the group name in column 0 and its completion in column 2, a gold header row
	 * of visible columns, the group's rows, and one blank separator row. A group with no rows gets
	 * only an empty title row and the separator. Always returns 0.
	 */
	public int writeNewObjectiveExcelFile(HSSFSheet worksheet, HSSFWorkbook workbook,
			Map<Object, List<HashMap<String, Object>>> list, List<HashMap<String, String>> columns,
			ModuleConfiguration objectiveMenuPermission, List<Object> groupIds, HashMap<String, Double> groupCompletions)
			throws IOException {

		try {
			// These key-result columns are hidden together when the OKR BV setting is off.
			String[] excludedColumns = { "keyResult", "okrBvPlanned", "okrBvActual", "keyResultLinkCardsId",
					"objectiveIds", "progress", "targetValue", "keyResultId" };
			if (PropertyValidator.isValid(objectiveMenuPermission)) {
				columns.forEach(column -> {
					if (!objectiveMenuPermission.getBVAchievementEnabled()
							&& (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
						column.put("isShow", "false");
					}
					if (!objectiveMenuPermission.getStatusEnabled() && (column.get("key").equals("objectiveStatus")
							|| column.get("key").equals("objectiveDescription"))) {
						column.put("isShow", "false");
					}
					if (!objectiveMenuPermission.isOkrStatusEnabled()
							&& (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
						column.put("isShow", "false");
					}

					if (!objectiveMenuPermission.getOkrBVAchievementEnabled()) {
						if (Arrays.asList(excludedColumns).contains(column.get("key"))) {
							column.put("isShow", "false");
						}
					} else if (column.get("key").equals("groupName")) {
						column.put("isShow", "true");
					}

					if (!objectiveMenuPermission.getOkrEnabled() && column.get("key").equals("keyResultId")) {
						column.put("isShow", "false");

					}
				});
			}
			List<HashMap<String, String>> filteredList = columns.stream()
					.filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());
			HSSFCellStyle cellStyle = workbook.createCellStyle();
			cellStyle.setBorderBottom(BorderStyle.THIN);
			cellStyle.setBorderTop(BorderStyle.THIN);
			cellStyle.setBorderLeft(BorderStyle.THIN);
			cellStyle.setBorderRight(BorderStyle.THIN);
			cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			HSSFCellStyle rowCellStyle = workbook.createCellStyle();
			rowCellStyle.setBorderBottom(BorderStyle.THIN);
			rowCellStyle.setBorderTop(BorderStyle.THIN);
			rowCellStyle.setBorderLeft(BorderStyle.THIN);
			rowCellStyle.setBorderRight(BorderStyle.THIN);
			rowCellStyle.setFillPattern(FillPatternType.NO_FILL);

			AtomicInteger rowCount = new AtomicInteger(0);
			groupIds.forEach(groupId -> {
				List<HashMap<String, Object>> data = list.get(groupId);

				HSSFRow row = worksheet.createRow(rowCount.getAndIncrement());
				HSSFCell cell = row.createCell(0);
				if (PropertyValidator.isValid(data) && data.size() > 0) {
					cell.setCellValue(data.get(0).get("groupName").toString());
					row.createCell(1);
					HSSFCell grpCompletionCell = row.createCell(2);
					// groupCompletions must hold a value for every group that has rows, because
					// the value is unboxed to double.
					grpCompletionCell.setCellValue((double) groupCompletions.get(groupId));

					HSSFRow headerRow = worksheet.createRow((short) rowCount.getAndIncrement());

					filteredList.forEach(column -> {
						// Header positions come from indexOf in the visible list, which matches
						// the positions findIndexByKey gives the data cells.
						HSSFCell headerCell = headerRow.createCell((short) filteredList.indexOf(column));
						headerCell.setCellStyle(cellStyle);
						headerCell.setCellValue(column.get("value").toString());
					});
					data.forEach(mp -> {
						HSSFRow dataRow = worksheet.createRow((short) rowCount.getAndIncrement());
						mp.forEach((key, value) -> {
							// Null values become empty cells here.
							String stringValue = value != null ? value.toString() : "";
							int colIndex = findIndexByKey(filteredList, key);
							if (colIndex != -1) {
								HSSFCell rowCell = dataRow.createCell(colIndex);
								rowCell.setCellStyle(rowCellStyle);
								if (key.equals("objectiveType")) {
									if (stringValue.equals("Objective-Committed")) {
										stringValue = "Normal";
									} else {
										stringValue = "Uncommitted";
									}
								}
								rowCell.setCellValue(stringValue);
							}

						});
					});
				}
				worksheet.createRow((short) rowCount.getAndIncrement());
			});

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return 0;
	}

    /**
     * Writes the old-format objective sheet: one header row, then for each group a summary row
     * with the group name and completion, followed by the group's rows. It inserts a "groupName"
     * column at the front of columns and a summary map at the front of each group's list, changing
     * both lists passed in. Key-result columns are always hidden. Returns 0.
     */
    private int exportObjectivesOnOldModel(HSSFSheet worksheet, HSSFWorkbook workbook, Map<Object, List<HashMap<String, Object>>> list, List<HashMap<String, String>> columns, ModuleConfiguration objectiveMenuPermission, List<Object> groupIds, HashMap<String, Double> groupCompletions) throws IOException {
       try {
           if (PropertyValidator.isValid(objectiveMenuPermission)) {
               // The inserted column appears only when a module configuration exists, since it is
               // added inside this check.
               columns.add(0, new HashMap<String, String>() {{
                   put("key", "groupName");
                   put("value", "Objective Group Name");
                   put("isShow", String.valueOf(true));
               }});
               columns.forEach(column -> {
                       if (!objectiveMenuPermission.getBVAchievementEnabled() && (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
                           column.put("isShow", "false");
                       }
                       if (!objectiveMenuPermission.getStatusEnabled() && (column.get("key").equals("objectiveStatus") || column.get("key").equals("objectiveDescription"))) {
                           column.put("isShow", "false");
                       }
                       if (!objectiveMenuPermission.isOkrStatusEnabled() && (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
                           column.put("isShow", "false");
                       }
                       if (column.get("key").equals("keyResult") || column.get("key").equals("okrBvPlanned") || column.get("key").equals("okrBvActual") || column.get("key").equals("keyResultLinkCardsId") || column.get("key").equals("objectiveIds") || column.get("key").equals("progress") || column.get("key").equals("targetValue") || column.get("key").equals("keyResultId")) {
                           column.put("isShow", "false");
                       }
                       if (column.get("key").equals("groupName")) {
                           column.put("isShow", "true");
                       }
                       if (column.get("key").equals("keyResultId")) {
                           column.put("isShow", "false");
                       }
               });
           }
           final List<HashMap<String, String>> filteredList = columns.stream().filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());
           HSSFCellStyle cellStyle = workbook.createCellStyle();
           cellStyle.setBorderBottom(BorderStyle.THIN);
           cellStyle.setBorderTop(BorderStyle.THIN);
           cellStyle.setBorderLeft(BorderStyle.THIN);
           cellStyle.setBorderRight(BorderStyle.THIN);
           cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
           cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
           HSSFCellStyle rowCellStyle = workbook.createCellStyle();
           rowCellStyle.setBorderBottom(BorderStyle.THIN);
           rowCellStyle.setBorderTop(BorderStyle.THIN);
           rowCellStyle.setBorderLeft(BorderStyle.THIN);
           rowCellStyle.setBorderRight(BorderStyle.THIN);
           rowCellStyle.setFillPattern(FillPatternType.NO_FILL);
           AtomicInteger rowCount = new AtomicInteger(0);
           HSSFRow headerRow = worksheet.createRow((short) rowCount.getAndIncrement());
           filteredList.forEach(column -> {
               HSSFCell headerCell = headerRow.createCell((short) filteredList.indexOf(column));
               headerCell.setCellStyle(cellStyle);
               headerCell.setCellValue(column.get("value").toString());
           });
           groupIds.forEach(groupId -> {
               List<HashMap<String, Object>> data = list.get(groupId);
               if(PropertyValidator.isValid(data) && data.size() > 0) {
                   data.add(0, new HashMap<String, Object>() {{
                       if (PropertyValidator.isValid(data) && PropertyValidator.isValid((Object) data.get(0))) {
                           put("groupName", data.get(0).get("groupName"));
                           put("completion", groupCompletions.get(groupId));
                       }
                   }});
                   data.forEach(mp -> {
                      HSSFRow dataRow = worksheet.createRow((short) rowCount.getAndIncrement());
                      mp.forEach((key, value) -> {
                          // Every row value, including those in the inserted summary map, must be
                          // non-null, because toString is called on it directly.
                          String stringValue = value.toString();
                          int colIndex = findIndexByKey(filteredList, key);
                          if (colIndex != -1) {
                              HSSFCell rowCell = dataRow.createCell(colIndex);
                              rowCell.setCellStyle(rowCellStyle);
                              if (key.equals("objectiveType")) {
                                  if (stringValue.equals("Objective-Committed")) {
                                      stringValue = "Normal";
                                  } else {
                                      stringValue = "Uncommitted";
                                  }
                              }
                              rowCell.setCellValue(stringValue);
                          }
                      });
                  });
               }
           });
       } catch (Exception e) {
           LOGGER.error(StringUtils.getTraceString(e));
       }
        return 0;
    }

    /**
     * Returns the position of the first column whose "key" equals key, or -1 when there is none.
     */
    private int findIndexByKey(List<HashMap<String, String>> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("key").equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the solution dependency summary as XLSX, with a board-by-board sheet and a
     * team-by-team sheet. Returns the path, or null after an I/O failure.
     */
    @Override
    public String exportSolutionFeatureDepExcel(Map data) {
        String fileName = new Date().getTime() + ".xlsx";
        String filePath = env.getProperty("temp.file.location") + fileName;
        try {
            FileOutputStream os = new FileOutputStream(filePath);
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet worksheet = workbook.createSheet("Summary by PI Boards");
            createSummaryByPIBoardsSheet(workbook, worksheet, data);
            XSSFSheet worksheet2 = workbook.createSheet("Summary by Teams");
            createSummaryByTeamsSheet(workbook, worksheet2, data);
            workbook.write(os);
            os.flush();
            os.close();
            workbook.close();
            return filePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a creator-by-receiver count matrix: rows are creator boards and columns are receiver
     * boards. Cells come from data["data"] under "creatorSessionId-receiverSessionId". A
     * right-hand column holds row totals, and a bottom row holds column totals plus the grand
     * total. For boards A and B with A→B 3, B→A 1 and zeros elsewhere: row A 0, 3, total 3; row B
     * 1, 0, total 1; totals 1, 3, 4.
     */
    public void createSummaryByPIBoardsSheet(XSSFWorkbook workbook, XSSFSheet worksheet, Map data){
        ArrayList<HashMap> boards  = (ArrayList)(data.get("boards"));
        HashMap matrix = ((HashMap)(data.get("data")));

        //font
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        XSSFCellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);

        // italic font
        XSSFFont itallicFont = workbook.createFont();
        itallicFont.setItalic(true);
        XSSFCellStyle itallicStyle = workbook.createCellStyle();
        itallicStyle.setFont(itallicFont);

        // basic thin border cell style
        XSSFCellStyle thinBorderStyle = workbook.createCellStyle();
        thinBorderStyle.setBorderTop(BorderStyle.THIN);
        thinBorderStyle.setBorderBottom(BorderStyle.THIN);
        thinBorderStyle.setBorderLeft(BorderStyle.THIN);
        thinBorderStyle.setBorderRight(BorderStyle.THIN);

        //thin border style with bold font
        XSSFCellStyle boldAndBorderstyle = workbook.createCellStyle();
        boldAndBorderstyle.cloneStyleFrom(thinBorderStyle);
        boldAndBorderstyle.setFont(boldFont);

        int rowIndex = 0;
        XSSFRow row = worksheet.createRow((short)rowIndex++);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue("Name of Solution Board");
        cell.setCellStyle(boldStyle);
        worksheet.autoSizeColumn(0);
        cell = row.createCell(1);
        cell.setCellValue((String)data.get("solutionBoardTitle"));
        cell.setCellStyle(itallicStyle);

        // creating air space
        rowIndex++;
        row = worksheet.createRow((short)rowIndex++);
        cell = row.createCell(0);
        cell.setCellValue("PI Boards");
        cell.setCellStyle(boldAndBorderstyle);


        int firstRowCellPointer = 1;
        for (int i = 0; i < boards.size(); i++){
            HashMap<String, Object> board = boards.get(i);
            String boardColor = (String)board.get("color");
            cell = row.createCell((short)firstRowCellPointer);
            cell.setCellValue((String)board.get("title")+" (Receiver)");

            // creating cell style for setting color of the cell
            Color color = Color.decode(boardColor);
            XSSFColor customColor = new XSSFColor(color, null);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(customColor);
            XSSFFont font= workbook.createFont();
            font.setBold(true);

            style.setFont(font);
            cell.setCellStyle(style);
            worksheet.autoSizeColumn((short)firstRowCellPointer);
            firstRowCellPointer++;
        }
        cell = row.createCell((short)firstRowCellPointer);
        worksheet.autoSizeColumn((short)firstRowCellPointer);
        cell.setCellValue("Total");
        cell.setCellStyle(boldAndBorderstyle);

        // One slot per receiver column, plus a last slot for the grand total.
        int[] columnSum = new int[boards.size()+1];
        for (int i = 0; i < boards.size(); i++){
            HashMap<String, Object> columnboard = boards.get(i);
            row = worksheet.createRow((short)rowIndex++);
            int cellPointer = 0;
            cell = row.createCell((short)cellPointer++);
            cell.setCellValue((String)columnboard.get("title")+" (Creator)");

            // allocating color to the each row which is based on creator pi boards.
            Color color = Color.decode((String)columnboard.get("color"));
            XSSFColor customColor = new XSSFColor(color, null);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(customColor);
            cell.setCellStyle(style);

            // setting match count in the matrix
            int rowSum = 0;
            for (int j = 0; j < boards.size(); j++){
                HashMap<String, Object> rowBoard = boards.get(j);
                String creatorSessionId = (String)columnboard.get("sessionId");
                String receiverSessionId = (String)rowBoard.get("sessionId");
                cell = row.createCell((short)cellPointer++);
                // Every creator-receiver pair must be present in the matrix, because the value is
                // unboxed to int.
                int value = (int)matrix.get(creatorSessionId+"-"+receiverSessionId);
                cell.setCellValue(value);
                style = workbook.createCellStyle();
                style.cloneStyleFrom(thinBorderStyle);
                cell.setCellStyle(style);
                rowSum+=value;

                // calculating column sum
                columnSum[j] += value;
            }
            cell = row.createCell((short)cellPointer++);
            cell.setCellValue(rowSum);
            style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            cell.setCellStyle(style);

            // calculating final sum
            columnSum[boards.size()]+=rowSum;
        }

        int lastRowPointer = 0;
        row = worksheet.createRow((short) rowIndex++);
        cell = row.createCell((short) lastRowPointer++);
        cell.setCellValue("Total");
        cell.setCellStyle(boldAndBorderstyle);
        for (int i = 0; i < columnSum.length; i++){
            cell = row.createCell((short) lastRowPointer++);
            cell.setCellValue(columnSum[i]);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            // Only the grand total in the last slot is bold.
            if(i == (columnSum.length-1)){
                style.setFont(boldFont);
            }
            cell.setCellStyle(style);
        }
    }

    /**
     * Writes the team-level matrix. Row 2 holds board names and row 3 receiver team names. From
     * column 3, each board gets one column per team plus "Total"; from row 4, each board gets one
     * row per creator team plus "Sub Total". A final "Total" row and a "Grand Total" column close
     * the table. One board with teams X and Y gives columns X 3, Y 4, Total 5, Grand Total 6, and
     * rows X 4, Y 5, Sub Total 6, Total 7.
     */
    public void createSummaryByTeamsSheet(XSSFWorkbook workbook, XSSFSheet worksheet, Map data){
        ArrayList<HashMap> boards  = (ArrayList)(data.get("boards"));
        HashMap matrix = ((HashMap)(data.get("dataByTeams")));
        worksheet.setColumnWidth(0, 5000);
        //font
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        XSSFCellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);

        // italic font
        XSSFFont itallicFont = workbook.createFont();
        itallicFont.setItalic(true);
        XSSFCellStyle itallicStyle = workbook.createCellStyle();
        itallicStyle.setFont(itallicFont);

        // basic thin border cell style
        XSSFCellStyle thinBorderStyle = workbook.createCellStyle();
        thinBorderStyle.setBorderTop(BorderStyle.THIN);
        thinBorderStyle.setBorderBottom(BorderStyle.THIN);
        thinBorderStyle.setBorderLeft(BorderStyle.THIN);
        thinBorderStyle.setBorderRight(BorderStyle.THIN);

        //thin border style with bold font
        XSSFCellStyle boldAndBorderstyle = workbook.createCellStyle();
        boldAndBorderstyle.cloneStyleFrom(thinBorderStyle);
        boldAndBorderstyle.setFont(boldFont);

        int rowIndex = 0;
        XSSFRow row = worksheet.createRow((short)rowIndex++);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue("Name of Solution Board");
        cell.setCellStyle(boldStyle);
        worksheet.autoSizeColumn(0);
        cell = row.createCell(1);
        cell.setCellValue((String)data.get("solutionBoardTitle"));
        cell.setCellStyle(itallicStyle);
        // creating air space
        rowIndex++;

        int boardNamesRowIndex = rowIndex;
        row = worksheet.createRow((short)rowIndex++);

        int receiverTeamsRow = rowIndex;
        row = worksheet.createRow((short)rowIndex++);

        cell = row.createCell(0);
        cell.setCellValue("PI Boards");
        XSSFCellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);

        cell = row.createCell(1);
        cell.setCellStyle(style);

        cell = row.createCell(2);
        cell.setCellValue("Teams");
        cell.setCellStyle(style);
        worksheet.autoSizeColumn(2);

        int colNum= 3;
        for (int i = 0; i < boards.size(); i++){
            List<Map> teams = (List<Map>)boards.get(i).get("teams");
            int size = teams.size()+1;
            // The board name goes in the middle of its span: three teams give a span of 4 and put
            // the name at offset 2.
            int indexAtBoardName = size/2;
            String boardColor = (String)boards.get(i).get("color");
            String boardTitle = (String)boards.get(i).get("title");
            for (int j = 0; j < size; j++){
                row = worksheet.getRow(boardNamesRowIndex);
                cell = row.createCell((short) colNum);
                // Each step of this loop also creates the matching creator row on the left, so
                // each board's rows and columns line up one to one.
                XSSFRow verticalRow = worksheet.createRow((short) rowIndex++);
                XSSFCell verticalCell = verticalRow.createCell(0);

                // cell style for board name background color
                Color color = Color.decode(boardColor);
                XSSFColor customColor = new XSSFColor(color, null);
                style = workbook.createCellStyle();
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setFillForegroundColor(customColor);
                cell.setCellStyle(style);
                verticalCell.setCellStyle(style);
                if (j == indexAtBoardName){
                    cell.setCellValue(boardTitle);
                    verticalCell.setCellValue(boardTitle);
                }
                 row = worksheet.getRow(receiverTeamsRow);
                 if (j < teams.size()){
                     String teamColor = (String) teams.get(j).get("color");
                     String teamTitle = (String) teams.get(j).get("title");
                     cell = row.createCell((short) colNum);

                     //cell style for team background color
                     color = Color.decode(teamColor);
                     customColor = new XSSFColor(color, null);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                     style.setFillForegroundColor(customColor);
                     cell.setCellStyle(style);
                     cell.setCellValue(teamTitle + "- Receiver");
                     verticalCell = verticalRow.createCell(2);
                     verticalCell.setCellStyle(style);
                     verticalCell.setCellValue(teamTitle+"- Creator");
                     worksheet.autoSizeColumn(2);

                     verticalCell = verticalRow.createCell(1);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     verticalCell.setCellStyle(style);
                 }else {
                     cell = row.createCell((short) colNum);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     style.setFont(boldFont);
                     cell.setCellStyle(style);
                     cell.setCellValue("Total");

                     verticalCell = verticalRow.createCell(1);
                     verticalCell.setCellStyle(style);
                     verticalCell.setCellValue("Sub Total");
                }
                worksheet.autoSizeColumn((short)colNum);
                colNum++;
            }
        }
        row = worksheet.createRow((short)rowIndex++);
        cell = row.createCell(0);
        cell.setCellValue("Total");
        style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);

        cell = row.createCell(1);
        cell.setCellStyle(style);

        cell = row.createCell(2);
        cell.setCellStyle(style);

        // inserting data into Excel sheet
        int rowIndexCounter = receiverTeamsRow+1;
        // In the fill pass, team counts come from
        // data["dataByTeams"]["rowBoardId-colBoardId"]["rowTeamId-colTeamId"] for each creator and
        // receiver board pair. Row subtotals go in the receiver board's Total column, and column
        // subtotals go in the creator board's Sub Total row.
        int grandFinalSum=0;
        int colIndex =0;
        Map colSumsMap = new HashMap<>();
        for (int i = 0; i < boards.size(); i++){

            Map rowBoard = boards.get(i);
            String rowBoardId = (String)rowBoard.get("sessionId");
            List<Map> rowTeams = (List<Map>)rowBoard.get("teams");
            int rowSize = rowTeams.size()+1;
            colIndex = 3;
            // grandRowSum accumulates each creator team's counts across all receiver boards. It is
            // written to the Grand Total column on the last receiver board.
            int grandRowSum[] = new int[rowTeams.size()+1];
            int grandTotalofSubTotalCol = 0;
            for (int j = 0; j < boards.size(); j++){
                Map colBoard = boards.get(j);
                String colBoardId = (String)colBoard.get("sessionId");
                List<Map> colTeams = (List<Map>)colBoard.get("teams");
                int colSize = colTeams.size()+1;
                Map TeamsMapBySessionId = (Map)matrix.get(rowBoardId+"-"+colBoardId);
                int colSubTotal[] = new int[colSize];
                int grandColSum[] = new int[colSize];
                for (int ii = 0; ii < rowTeams.size(); ii++){
                    String rowTeamId = (String)rowTeams.get(ii).get("id");
                    int rowSubTotal = 0;
                    for (int jj = 0; jj < colTeams.size(); jj++){
                        String colTeamId = (String)colTeams.get(jj).get("id");
                        // Every team pair must have a count, because the value is unboxed to int.
                        int value = (int)TeamsMapBySessionId.get(rowTeamId+"-"+colTeamId);
                        row = worksheet.getRow((short)rowIndexCounter+ii);
                        cell = row.createCell((short)colIndex+jj);
                        cell.setCellValue(value);
                        cell.setCellStyle(thinBorderStyle);
                        rowSubTotal+=value;
                        colSubTotal[jj]+=value;
                    }
                    if(row != null){
                        cell = row.createCell((short) colIndex+colSize-1);
                        cell.setCellValue(rowSubTotal);
                        cell.setCellStyle(thinBorderStyle);
                    }
                    grandRowSum[ii]+=rowSubTotal;
                    colSubTotal[colSize-1]+=rowSubTotal;
                    if (j == (boards.size()-1) && row!=null){
                        cell = row.createCell((short) colIndex+colSize);
                        cell.setCellValue(grandRowSum[ii]);
                        cell.setCellStyle(thinBorderStyle);
                        grandTotalofSubTotalCol+= grandRowSum[ii];
                    }
                }

                for (int jj = 0; jj < colSize; jj++){
                    row = worksheet.getRow((short)rowIndexCounter+rowSize-1);
                    cell = row.createCell((short)colIndex+jj);
                    cell.setCellValue(colSubTotal[jj]);
                    cell.setCellStyle(thinBorderStyle);
                    String key = null;
                    if (jj < (colSize-1)){
                        key = colBoardId+"-"+colTeams.get(jj).get("id");
                        if(!PropertyValidator.isValid(colSumsMap.get(key))){
                            colSumsMap.put(key,0);
                        }
                    }
                    else{
                        key = colBoardId+"-total";
                        if(!PropertyValidator.isValid(colSumsMap.get(key))){
                            colSumsMap.put(key,0);
                        }
                    }
                    // colSumsMap accumulates each receiver column across creator boards, keyed
                    // "board-team" or "board-total". After the last creator board, these sums go
                    // into the final Total row.
                    colSumsMap.put(key,(int)colSumsMap.get(key)+colSubTotal[jj]);
                    if (i == (boards.size()-1)){
                        row = worksheet.getRow((short)rowIndexCounter+rowSize);
                        cell = row.createCell((short)colIndex+jj);
                        int value = (int)colSumsMap.get(key);
                        cell.setCellValue(value);
                        cell.setCellStyle(thinBorderStyle);
                    }
                }
                colIndex+=colSize;
            }

            // The creator board's Sub Total row gets the sum of its teams' grand totals in the
            // Grand Total column.
            row = worksheet.getRow((short)rowIndexCounter+rowSize-1);

            cell = row.createCell((short)colIndex);
            cell.setCellValue(grandTotalofSubTotalCol);
            cell.setCellStyle(thinBorderStyle);
            grandFinalSum +=grandTotalofSubTotalCol;
            // Moves to the first row of the next creator board's block.
            rowIndexCounter = rowIndexCounter+rowSize;
        }

        row = worksheet.getRow(receiverTeamsRow);

        cell = row.createCell((short)colNum);
        style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);
        cell.setCellValue("Grand Total");
        worksheet.autoSizeColumn((short)colNum);

        // After the loops, colIndex equals the Grand Total column and rowIndexCounter the final
        // Total row, where the overall sum is written.
        row = worksheet.getRow(rowIndexCounter);
        cell = row.createCell((short)colIndex);
        cell.setCellStyle(style);
        cell.setCellValue(grandFinalSum);
    }
}
