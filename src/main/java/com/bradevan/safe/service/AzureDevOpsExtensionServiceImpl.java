package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.stereotype.Service;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import java.util.Collections;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.Team;
import java.math.BigDecimal;
import java.util.Optional;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import java.util.LinkedHashMap;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraStatusCategory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import java.time.Instant;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);
	private static final String LINK_TYPE_KENDIS = "kendis";
	private static final String LINK_TYPE_ALM = "alm";
	private static final String DEPENDENCY_TYPE_OVERDUE = "Overdue Dependency";
	private static final String DEPENDENCY_TYPE_ALIGNED = "Aligned Dependency";
	private static final String DEPENDENCY_TYPE_REVERSE = "Reverse Dependency";
	private static final String CLOSED_STATE = "Closed";
	/**
	 * Membership checks on this set are exact and case-sensitive, so link type names must match
	 * these strings exactly.
	 */
	private static final Set<String> FORWARD_TYPES = new HashSet<>(
			Arrays.asList("successor", "depends on", "is blocking", "produces For", "associated with"));
	@Autowired
	private CompanyRepository companyRepository;
	@Autowired
	private TFSUtils tfsUtils;
	@Autowired
	private JiraUtils jiraUtils;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private PiJourneyService piJourneyService;
	@Autowired
	private PIService piService;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private SolutionService solutionService;
	@Autowired
	private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;

	private static class BoardKey {
		private final String solutionBoardId;
		private final String sessionBoardId;
		private final SessionBoard sessionBoard;

		public BoardKey(String solutionBoardId, String sessionBoardId, SessionBoard sessionBoard) {
			// A null solution board id is stored as "NO_SOLUTION", so all items without a solution
			// board share one group. A real id with that exact text would fall into the same
			// group.
			this.solutionBoardId = solutionBoardId != null ? solutionBoardId : "NO_SOLUTION";
			this.sessionBoardId = sessionBoardId;
			this.sessionBoard = sessionBoard;
		}

		public String getSolutionBoardId() {
			return solutionBoardId;
		}

		public String getSessionBoardId() {
			return sessionBoardId;
		}

		public SessionBoard getSessionBoard() {
			return sessionBoard;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			BoardKey boardKey = (BoardKey) o;
			// Equality and hashing use only the two ids. The SessionBoard reference is carried
			// along but ignored, so keys built from different SessionBoard instances with the same
			// ids are equal, and a map keeps whichever key was put first.
			return Objects.equals(solutionBoardId, boardKey.solutionBoardId)
					&& Objects.equals(sessionBoardId, boardKey.sessionBoardId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(solutionBoardId, sessionBoardId);
		}

		@Override
		public String toString() {
			return solutionBoardId + "::" + sessionBoardId;
		}
	}

	private static class TfsItemKey {
		private final String dependencyId;
		private final String tfsKey;

		public TfsItemKey(String dependencyId, String tfsKey) {
			this.dependencyId = dependencyId;
			this.tfsKey = tfsKey;
		}

		public String getDependencyId() {
			return dependencyId;
		}

		public String getTfsKey() {
			return tfsKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			TfsItemKey that = (TfsItemKey) o;
			return Objects.equals(dependencyId, that.dependencyId) && Objects.equals(tfsKey, that.tfsKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(dependencyId, tfsKey);
		}

		@Override
		public String toString() {
			return "TfsItemKey{" + "dependencyId='" + dependencyId + '\'' + ", tfsKey='" + tfsKey + '\'' + '}';
		}
	}

	private static class JiraItemKey {
		private final String dependencyId;
		private final String jiraKey;

		public JiraItemKey(String dependencyId, String jiraKey) {
			this.dependencyId = dependencyId;
			this.jiraKey = jiraKey;
		}

		public String getDependencyId() {
			return dependencyId;
		}

		public String getJiraKey() {
			return jiraKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			JiraItemKey that = (JiraItemKey) o;
			return Objects.equals(dependencyId, that.dependencyId) && Objects.equals(jiraKey, that.jiraKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(dependencyId, jiraKey);
		}

		@Override
		public String toString() {
			return "JiraItemKey{" + "dependencyId='" + dependencyId + '\'' + ", jiraKey='" + jiraKey + '\'' + '}';
		}
	}

	/**
	 * Runs the aggregation through MongoTemplate and returns the mapped results.
	 */
	private <T> List<T> executeAggregationWithDiskUse(Aggregation aggregation, String collectionName,
			Class<T> outputType) {
		LOGGER.debug("Attempting aggregation with Spring Data MongoDB for collection: {}", collectionName);
		return mongoTemplate.aggregate(aggregation, collectionName, outputType).getMappedResults();
	}

	// Builds the item pipeline: match, lookups of referenced documents, and a projection of the used fields
	public List<DBObject> buildItemAggregationPipeline(BasicDBObject matchCriteria) {
		List<DBObject> pipe = new ArrayList<>();
		// Matching first means the lookups run only on the selected items.
		pipe.add(new BasicDBObject("$match", matchCriteria));
		// Lookup status
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse("{'from':'status','localField':'status.$id','foreignField':'_id','as':'status'}")));
		// preserveNullAndEmptyArrays keeps items whose status reference is missing or matches
		// nothing. Without it, $unwind would drop those items from the result. After unwinding,
		// status is a single document rather than an array.
		pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$status','preserveNullAndEmptyArrays':true}}"));
		// Lookup solutionBoard
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse(
						"{'from':'solutionBoard','localField':'solutionBoard.$id','foreignField':'_id','as':'solutionBoard'}")));
		// Items without a solution board survive in the same way as for status. The array lookups
		// that follow are not unwound, so each item stays one document. References that match
		// nothing simply disappear from those arrays.
		pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$solutionBoard','preserveNullAndEmptyArrays':true}}"));
		// Lookup sessionBoards (array)
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse(
						"{'from':'sessionBoard','localField':'sessionBoards.$id','foreignField':'_id','as':'sessionBoards'}")));
		// Lookup teamContainers (array)
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse(
						"{'from':'teamContainer','localField':'teamContainers.$id','foreignField':'_id','as':'teamContainers'}")));
		// Lookup itemLinks (array)
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse(
						"{'from':'itemLink','localField':'itemLinks.$id','foreignField':'_id','as':'itemLinks'}")));
		// Lookup jiraDependencies (array)
		pipe.add(new BasicDBObject("$lookup",
				BasicDBObject.parse(
						"{'from':'itemJiraDependency','localField':'jiraDependencies.$id','foreignField':'_id','as':'jiraDependencies'}")));
		// Project all fields we will use
		BasicDBObject project = new BasicDBObject();
		project.append("_id", 1);
		project.append("tfsId", 1);
		project.append("jiraKey", 1);
		project.append("title", 1);
		project.append("endDate", 1);
		project.append("tfsItemTypeIcon", 1);
		project.append("jiraFieldByKey", 1);
		project.append("tfsURL", 1);
		project.append("jiraURL", 1);
		project.append("status", 1);
		project.append("sessionBoards", 1);
		project.append("solutionBoard", 1);
		project.append("teamContainers", 1);
		project.append("itemLinks", 1);
		project.append("jiraDependencies", 1);
		project.append("fields", 1);
		// $project runs after the lookups, so it keeps the joined documents whole. Any field read
		// in executeItemAggregation must be listed here, or it arrives missing and the matching
		// setter is skipped.
		pipe.add(new BasicDBObject("$project", project));
		return pipe;
	}

	// Executes the pipeline with disk use allowed and parses DBObject results to typed Items
	public List<Item> executeItemAggregation(List<DBObject> pipe, Set<String> teamContainerIds,
			Set<String> sessionBoardIds) {
		// teamContainerIds and sessionBoardIds are caller-owned and filled as a side effect, so
		// they must be mutable. Only ids of looked-up documents are added to them; raw ids taken
		// by the fallback branches are not.
		DBCollection collection = mongoTemplate.getCollection("item");
		// allowDiskUse lets pipeline stages spill to disk instead of failing when they exceed the
		// server's in-memory limit on large item sets.
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
		Cursor cursor = collection.aggregate(pipe, ao);
		List<Item> items = new ArrayList<>();
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			Item item = new Item();
			// If _id is an ObjectId, String.valueOf gives its hex text, which is the string form
			// the entities use as ids.
			Object idObj = dbObject.get("_id");
			if (idObj != null)
				item.setId(String.valueOf(idObj));
			Object tfsId = dbObject.get("tfsId");
			if (tfsId != null)
				item.setTfsId(String.valueOf(tfsId));
			Object jiraKey = dbObject.get("jiraKey");
			if (jiraKey != null)
				item.setJiraKey(String.valueOf(jiraKey));
			Object title = dbObject.get("title");
			if (title != null)
				item.setTitle(String.valueOf(title));
			Object endDate = dbObject.get("endDate");
			// endDate is taken only when it is stored as a date. Any other stored form leaves the
			// item's end date unset.
			if (endDate instanceof Date)
				item.setEndDate((Date) endDate);
			Object tfsItemTypeIcon = dbObject.get("tfsItemTypeIcon");
			if (tfsItemTypeIcon != null)
				item.setTfsItemTypeIcon(String.valueOf(tfsItemTypeIcon));
			// Parse tfsURL and jiraURL fields
			Object tfsURL = dbObject.get("tfsURL");
			if (tfsURL != null)
				item.setTfsURL(String.valueOf(tfsURL));
			Object jiraURL = dbObject.get("jiraURL");
			if (jiraURL != null)
				item.setJiraURL(String.valueOf(jiraURL));
			// Parse jiraFieldByKey as Map<String, Object>
			Object jiraFieldByKey = dbObject.get("jiraFieldByKey");
			if (jiraFieldByKey != null && jiraFieldByKey instanceof Map) {
				Map<String, Object> jiraFields = (Map<String, Object>) jiraFieldByKey;
				item.setJiraFieldByKey(jiraFields);
			}

			// Status
			Object statusObj = dbObject.get("status");
			// A status dropped by the lookup is absent here, so the item's status stays unset.
			// Only id, title and category are copied.
			if (statusObj instanceof DBObject) {
				DBObject s = (DBObject) statusObj;
				Status status = new Status();
				Object sid = s.get("_id");
				if (sid != null)
					status.setId(String.valueOf(sid));
				Object stitle = s.get("title");
				if (stitle != null)
					status.setTitle(String.valueOf(stitle));
				Object scategory = s.get("category");
				if (scategory != null)
					status.setCategory(String.valueOf(scategory));
				item.setStatus(status);
			}

			// SolutionBoard
			Object solutionObj = dbObject.get("solutionBoard");
			if (solutionObj instanceof DBObject) {
				DBObject sb = (DBObject) solutionObj;
				SolutionBoard solutionBoard = new SolutionBoard();
				Object sbid = sb.get("_id");
				if (sbid != null)
					solutionBoard.setId(String.valueOf(sbid));

				// Extract piSessions array from solutionBoard
				Object pis = sb.get("piSessions");
				// Null entries are skipped, so piSessions can be shorter than the stored array.
				if (pis instanceof BasicDBList) {
					BasicDBList dbl = (BasicDBList) pis;
					ArrayList<String> piSessions = new ArrayList<>();
					for (Object v : dbl) {
						if (v != null)
							piSessions.add(String.valueOf(v));
					}
					solutionBoard.setPiSessions(piSessions);
				}
				Object stitle = sb.get("title");
				if (stitle != null)
					solutionBoard.setTitle(String.valueOf(stitle));
				item.setSolutionBoard(solutionBoard);
			}

			// SessionBoards
			Object sba = dbObject.get("sessionBoards");
			if (sba instanceof List) {
				List<?> arr = (List<?>) sba;
				List<SessionBoard> sessionBoards = new ArrayList<>();
				for (Object o : arr) {
					if (o instanceof DBObject) {
						DBObject sbObj = (DBObject) o;
						Object sbid = sbObj.get("_id");
						if (sbid != null)
							sessionBoardIds.add(String.valueOf(sbid));
						// A looked-up board without _id is still added, with a null id, but
						// nothing is collected into sessionBoardIds for it.
						SessionBoard sb = new SessionBoard(sbid != null ? String.valueOf(sbid) : null);
						// Set the session only when it is present as an embedded document
						Object sbSession = sbObj.get("session");
						if (sbSession instanceof DBObject) {
							DBObject sess = (DBObject) sbSession;
							Session session = new Session();
							Object sessId = sess.get("_id");
							if (sessId != null)
								session.setId(String.valueOf(sessId));
							Object sessTitle = sess.get("title");
							if (sessTitle != null)
								session.setTitle(String.valueOf(sessTitle));
							sb.setSession(session);
						}
						sessionBoards.add(sb);
					} else if (o != null) {
						// Elements that are not documents are taken as raw ids and wrapped without
						// a session.
						sessionBoards.add(new SessionBoard(String.valueOf(o)));
					}
				}
				item.setSessionBoards(sessionBoards);
			}

			// TeamContainers
			Object tcs = dbObject.get("teamContainers");
			if (tcs instanceof List) {
				List<?> arr = (List<?>) tcs;
				List<TeamContainer> teamContainers = new ArrayList<>();
				for (Object o : arr) {
					if (o instanceof DBObject) {
						DBObject tcObj = (DBObject) o;
						Object tcid = tcObj.get("_id");
						// Unlike session boards, a team container document with no _id is skipped
						// entirely.
						if (tcid != null) {
							teamContainerIds.add(String.valueOf(tcid));
							teamContainers.add(new TeamContainer(String.valueOf(tcid)));
						}
					} else if (o != null) {
						teamContainers.add(new TeamContainer(String.valueOf(o)));
					}
				}
				item.setTeamContainers(teamContainers);
			}

			// ItemLinks
			Object links = dbObject.get("itemLinks");
			if (links instanceof List) {
				List<?> arr = (List<?>) links;
				List<ItemLink> itemLinks = new ArrayList<>();
				for (Object o : arr) {
					if (o instanceof DBObject) {
						DBObject linkObj = (DBObject) o;
						Object lid = linkObj.get("_id");
						// Link documents without _id are skipped. Only the id is kept, so the
						// other link fields stay at their defaults.
						if (lid != null) {
							itemLinks.add(new ItemLink(String.valueOf(lid)));
						}
					} else if (o != null) {
						itemLinks.add(new ItemLink(String.valueOf(o)));
					}
				}
				item.setItemLinks(itemLinks);
			}

			// JiraDependencies
			Object jdeps = dbObject.get("jiraDependencies");
			if (jdeps instanceof List) {
				List<?> arr = (List<?>) jdeps;
				List<ItemJiraDependency> deps = new ArrayList<>();
				for (Object o : arr) {
					if (o instanceof DBObject) {
						DBObject depObj = (DBObject) o;
						Object did = depObj.get("_id");
						// Create dependency object with required fields
						ItemJiraDependency dependency = new ItemJiraDependency();
						// Dependencies are kept even without _id. Only id, sourceItemId and
						// targetItemId are copied, so all other dependency fields stay at their
						// defaults.
						if (did != null) {
							dependency.setId(String.valueOf(did));
						}

						// Add sourceItemId and targetItemId from the MongoDB collection
						Object sourceItemId = depObj.get("sourceItemId");
						if (sourceItemId != null) {
							dependency.setSourceItemId(String.valueOf(sourceItemId));
						}

						Object targetItemId = depObj.get("targetItemId");
						if (targetItemId != null) {
							dependency.setTargetItemId(String.valueOf(targetItemId));
						}

						deps.add(dependency);

					} else if (o != null) {
						// Elements that are not documents are taken as raw dependency ids.
						deps.add(new ItemJiraDependency(String.valueOf(o)));
					}
				}
				item.setJiraDependencies(deps);
			}

			// fields
			Object fieldsObj = dbObject.get("fields");
			if (fieldsObj instanceof Map) {
				// The stored fields map is set as returned by the driver and is not copied field
				// by field.
				Map<String, Object> fieldsMap = (Map<String, Object>) fieldsObj;
				item.setFields(fieldsMap);
			}

			items.add(item);
		}
		cursor.close();
		return items;
	}


	@Override
	public Map<String, Object> fetchDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception {
		long startTime = System.currentTimeMillis();
		LOGGER.debug("Starting fetchDependencies for company: {}, workItem: {}, url :{}", companyPrefix,workItemData.get("id"),workItemData.get("url"));

		Map<String, Object> response = new HashMap<String, Object>();

		Map<String,List<Item>> activeSessionBoardWithItems = new HashMap<String,List<Item>>();//key is session Board Id, value is items list

		Set<String> solutionBoardsLinkedSessions = new HashSet<String>();
		Set<String> sessionIds = new HashSet<String>();
		Set<String> featureIds = new HashSet<String>();
		Map<String,Item> itemsWithIdMap = new HashMap<String,Item>();

		List<Session> sessions = new ArrayList<Session>();
		List<String> activeSolutionLinkedBoardIds = new ArrayList<String>();
		List<EpicFeature> epicFeatures = new ArrayList<EpicFeature>();
		Map<String,String> epicKeyWithSessionIdMap = new HashMap<String,String>(); //key is epic key::sessionId , value is session Id
		Map<String,String> solutionIdFeatureItemMap = new HashMap<String,String>();//key is solutionBoardId, value is featureId
		Set<String> featureLinkedSolutionBoardIds = new HashSet<String>();

		Set<String> sessionBoardIds = new HashSet<String>();
		Map<String,Set<String>> solutionBoardWithPiBoard = new HashMap<String,Set<String>>();
		Map<String,Object> solutionBoardWithPiBoardMap = new HashMap<String,Object>();
		Map<String, Object> solutionBoardWithDependenciesMap = new HashMap<String,Object>();	
		Map<String,Session> sessionMap = new HashMap<String,Session>();
		Map<String,ItemLink> itemLinkMap = new HashMap<String,ItemLink>();
		Map<String,ItemJiraDependency> itemJiraDependencyMap = new HashMap<String,ItemJiraDependency>();
		Map<String,TeamContainer> teamContainerMap = new HashMap<String,TeamContainer>();
		Map<String,SessionBoard> sessionBoardMap = new HashMap<>();

		Set<String> itemLinkIds = new HashSet<String>();
		Set<String> itemJiraDependencyIds = new HashSet<String>();
		Set<String> teamContainerIds = new HashSet<String>();
		Set<String> activeSessionBoardIds = new HashSet<String>();

		// Step 1: Fetch company
		LOGGER.debug("Step 1: Validating company and extracting TFS ID");
		long step1Start = System.currentTimeMillis();
		Company company = fetchAndValidateCompany(companyPrefix);
		String tenant = company.getTenant();
		String tfsId = extractTfsId(workItemData);
		String tfsUrl = extractTfsUrl(workItemData);
		long step1End = System.currentTimeMillis();
		LOGGER.debug("Step 1 completed in {} ms", (step1End - step1Start));

		// This returns before any item query when the work item has no TFS id.
		if (!PropertyValidator.isValid(tfsId)) {
			LOGGER.debug("No TFS Id found");
			response.put("noItemFound", true);
			return response;
		}

		// Step 2: Fetch items for work item
		LOGGER.debug("Step 2: Fetching items for work item");
		long step2Start = System.currentTimeMillis();
		List<Item> items = fetchItemsForWorkItem(tfsId, tenant, teamContainerIds, tfsUrl, sessionBoardIds);
		long step2End = System.currentTimeMillis();
		LOGGER.debug("Step 2 completed in {} ms, found {} items", (step2End - step2Start), items.size());
		if(items.isEmpty()) {
			LOGGER.debug("No items found for TFS ID: {} in tenant: {}", tfsId, tenant);
			response.put("noItemFound", true);
			return response;
		}

		// Every matched item id is treated as a possible feature id for the EpicFeature lookup
		// below.
		for(Item item : items) {
			itemsWithIdMap.put(item.getId(), item);
			featureIds.add(item.getId());
		}

		// Step 3: Collect session board IDs
		LOGGER.debug("Step 3: Collecting session board IDs");
		long step3Start = System.currentTimeMillis();
		// sessionBoardIds is replaced here. Anything put into the earlier set during step 2 does
		// not carry past this line.
		sessionBoardIds = collectSessionBoardIds(items);
		long step3End = System.currentTimeMillis();
		LOGGER.debug("Step 3 completed in {} ms, collected {} session board IDs", (step3End - step3Start), sessionBoardIds.size());

		// Step 4: Fetch active session boards
		LOGGER.debug("Step 4: Fetching active session boards");
		long step4Start = System.currentTimeMillis();
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,true);
		long step4End = System.currentTimeMillis();
		LOGGER.debug("Step 4 completed in {} ms, found {} active session boards", (step4End - step4Start), sessionBoards.size());

		// The first set of session ids comes from the active boards of the items. It is used only
		// to keep epic-feature links whose session is one of these.
		sessionBoards.stream().map(SessionBoard::getSession).filter(PropertyValidator::isValid)
		.forEach( session -> {
			if(PropertyValidator.isValid(session.getId())) {
				sessionIds.add(session.getId());
			}
		});

		Criteria epicCriteria = Criteria.where("featureId").in(featureIds).and("tenant").is(tenant);
		Query epicQuery = Query.query(epicCriteria);
		// Field projection: the EpicFeature objects returned carry only these fields.
		epicQuery.fields().include("_id").include("featureId").include("solutionBoardId").include("sessionId").include("epicKey").include("featureKey");
		List<EpicFeature> featureEpics = mongoTemplate.find(epicQuery, EpicFeature.class);

		if(PropertyValidator.isValid(featureEpics)) {
			for(EpicFeature epicFeature : featureEpics) {
				// Only links with a solution board and a known session count. When several
				// features link the same solution board, the last one read wins in
				// solutionIdFeatureItemMap.
				if(PropertyValidator.isValid(epicFeature.getSolutionBoardId()) && sessionIds.contains(epicFeature.getSessionId())) {
					featureLinkedSolutionBoardIds.add(epicFeature.getSolutionBoardId());
					solutionIdFeatureItemMap.put(epicFeature.getSolutionBoardId(), epicFeature.getFeatureId());
				}
			}
		}

		if(PropertyValidator.isValid(featureLinkedSolutionBoardIds)) {
			Criteria solutionCriteria = Criteria.where("_id").in(featureLinkedSolutionBoardIds).and("tenant").is(tenant);
			Query solutionQuery = Query.query(solutionCriteria);
			// The SolutionBoard objects from this query carry only id, title and piSessions.
			solutionQuery.fields().include("_id").include("title").include("piSessions");
			List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);		
			if(PropertyValidator.isValid(solutionBoards)) {
				Map<String, List<SolutionBoard>> featureToSolutionBoardsMap = new HashMap<String, List<SolutionBoard>>();
				for(SolutionBoard solutionBoard : solutionBoards) {
					//featureId -- solution board map
					if(solutionIdFeatureItemMap.containsKey(solutionBoard.getId())) {
						String featureId = solutionIdFeatureItemMap.get(solutionBoard.getId());						
						if(PropertyValidator.isValid(featureId)) {
							// Group solution boards by featureId
							featureToSolutionBoardsMap.computeIfAbsent(featureId, k -> new ArrayList<>()).add(solutionBoard);
						}
					}
				}
				// The first solution board of each feature becomes its solutionBoard, and the full
				// list goes under fields "allSolutionBoards". Later passes read both places. The
				// order follows the query result.
				for(Map.Entry<String, List<SolutionBoard>> entry : featureToSolutionBoardsMap.entrySet()) {
					String featureId = entry.getKey();
					List<SolutionBoard> featureSolutionBoards = entry.getValue();
					Item featureItem = itemsWithIdMap.get(featureId);
					if(PropertyValidator.isValid(featureItem) && PropertyValidator.isValid(featureSolutionBoards)) {
						featureItem.setSolutionBoard(featureSolutionBoards.get(0));
						// Items may come without a fields map, so one is created before
						// "allSolutionBoards" is stored.
						if(featureItem.getFields() == null) {
							featureItem.setFields(new HashMap<>());
						}
						featureItem.getFields().put("allSolutionBoards", featureSolutionBoards);
					}
				}
			}
		}

		// This maps each of the item's own session boards to its items, for the source-side Jira
		// dependencies below. It also gathers the PI sessions of every solution board reachable
		// from the items.
		for(Item item : items) {
			if(PropertyValidator.isValid(item.getSessionBoards())) {
				for(SessionBoard sessionBoard : item.getSessionBoards()) {
					if(PropertyValidator.isValid(sessionBoard.getId())) {
						activeSessionBoardWithItems.computeIfAbsent(sessionBoard.getId(), k -> new ArrayList<Item>()).add(item);
					}
				}
			}
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				SolutionBoard solutionBoard = item.getSolutionBoard();
				if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
					for(String piSession : solutionBoard.getPiSessions()) {
						if(PropertyValidator.isValid(piSession)) {
							solutionBoardsLinkedSessions.add(piSession);
						}
					}
				}
			}
			// Also check additional solution boards stored in fields.allSolutionBoards
			if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
				@SuppressWarnings("unchecked")
				List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
				if(PropertyValidator.isValid(additionalSolutionBoards)) {
					for(SolutionBoard solutionBoard : additionalSolutionBoards) {
						if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
							for(String piSession : solutionBoard.getPiSessions()) {
								if(PropertyValidator.isValid(piSession)) {
									solutionBoardsLinkedSessions.add(piSession);
								}
							}
						}
					}
				}
			}
		}

		// The epic-feature rows of the solution-linked sessions feed epicKeyWithSessionIdMap. For
		// example, epic "E-1" in session "s1" gives the key "E-1::s1" with the value "s1".
		if(!solutionBoardsLinkedSessions.isEmpty()) {
			Criteria sessionEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
			Query sessionEpicQuery = Query.query(sessionEpicCriteria);
			sessionEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
			epicFeatures = mongoTemplate.find(sessionEpicQuery, EpicFeature.class);

			for(EpicFeature epicFeature : epicFeatures) {
				if(PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
					String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
					epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
				}
			}

			// Filter valid ObjectIds before converting
			List<String> invalidSessionIdStrings = solutionBoardsLinkedSessions.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidSessionIdStrings.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for solutionBoardLinkedSessionIds: {}", invalidSessionIdStrings.size(), invalidSessionIdStrings);
			}
			// new ObjectId(String) throws on a non-hex id, so invalid ids are only logged and left
			// out of the session query. They remain in the string-based EpicFeature query above.
			List<ObjectId> solutionBoardLinkedSessionIds = solutionBoardsLinkedSessions.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(sessionId -> new ObjectId(sessionId))
					.collect(Collectors.toList());
			Criteria sessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIds).and("tenant").is(tenant);
			Query sessionQuery = Query.query(sessionCriteria);
			sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
			sessions = mongoTemplate.find(sessionQuery, Session.class);
			// The active board of each solution-linked session is added so that the refetch below
			// also loads boards of sessions reached only through a solution board.
			activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList());
			sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
		}

		// This second fetch replaces sessionBoards with the widened set. sessionIds grows to the
		// union of both passes, and sessionMap is filled only from this pass.
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,true);

		sessionBoards.stream().map(SessionBoard::getSession).filter(PropertyValidator::isValid)
		.forEach( session -> {
			if(PropertyValidator.isValid(session.getId())) {
				sessionIds.add(session.getId());
				sessionMap.put(session.getId(), session);
			}
		});

		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		// Non-archived solution boards in the tenant that list any current session as a PI
		// session, limited to id, title and piSessions.
		Aggregation solutionAggregation = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("piSessions").in(sessionIds)
						.and("tenant").is(tenant)
						.and("archive").is(false)),
				Aggregation.project()
				.and("_id").as("_id")
				.and("title").as("title")
				.and("piSessions").as("piSessions")
				);

		List<SolutionBoard> tempSolutionBoards = executeAggregationWithDiskUse(solutionAggregation, "solutionBoard", SolutionBoard.class);

		List<SolutionBoard> solutionBoards = new ArrayList<SolutionBoard>();
		if(PropertyValidator.isValid(tempSolutionBoards)) {

			for(Item item : items) {
				if(PropertyValidator.isValid(item.getSolutionBoard())) {
					SolutionBoard solutionBoard = item.getSolutionBoard();
					// Membership uses SolutionBoard.equals. An item's own solution board is kept
					// only if the aggregation returned it.
					if(tempSolutionBoards.contains(solutionBoard)) {
						solutionBoards.add(solutionBoard);
					}
				}
				// Also include solution boards stored in fields.allSolutionBoards
				if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
					@SuppressWarnings("unchecked")
					List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
					if(PropertyValidator.isValid(additionalSolutionBoards)) {
						for(SolutionBoard solutionBoard : additionalSolutionBoards) {
							if(tempSolutionBoards.contains(solutionBoard)) {
								solutionBoards.add(solutionBoard);
							}
						}
					}
				}

				// This adds every returned solution board that lists the session of one of the
				// item's boards, unless that board is already in the list.
				if(PropertyValidator.isValid(item.getSessionBoards())) {
					for(SessionBoard sessionBoard : item.getSessionBoards()) {
						SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
						if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && PropertyValidator.isValid(fetchedSessionBoard.getSession().getId())) {
							String sessionId = fetchedSessionBoard.getSession().getId();
							for( SolutionBoard solutionBoard : tempSolutionBoards) {
								if(PropertyValidator.isValid(solutionBoard.getPiSessions()) && solutionBoard.getPiSessions().contains(sessionId) && !solutionBoards.contains(solutionBoard)) {
									solutionBoards.add(solutionBoard);
								}
							}
						}
					}
				}
			}	
		}

		// allSolutionBoardsWithPiSessions maps each solution board id to its PI session ids.
		// solutionBoardWithPiBoard maps it to the ids of fetched session boards whose session is
		// one of those PI sessions, compared ignoring case.
		Map<String,Set<String>> allSolutionBoardsWithPiSessions = new HashMap<String,Set<String>>();
		if(PropertyValidator.isValid(solutionBoards)) {
			for(SolutionBoard solutionBoard : solutionBoards) {
				List<String> piSessions = solutionBoard.getPiSessions();
				Set<String> piSessionsSet = new HashSet<String>();
				for(String piSession : piSessions) {
					piSessionsSet.add(piSession);
					for(SessionBoard sessionBoard : sessionBoards) {
						if(PropertyValidator.isValid(sessionBoard.getSession()) && sessionBoard.getSession().getId().equalsIgnoreCase(piSession)) {
							solutionBoardWithPiBoard.computeIfAbsent(solutionBoard.getId(), k -> new HashSet<String>()).add(sessionBoard.getId());
						}
					}
				}
				allSolutionBoardsWithPiSessions.put(solutionBoard.getId(), piSessionsSet);
			}
			LOGGER.debug("Found sessionBoards of size :{}", sessionBoards.size());
		} 

		// This check follows the solution board mapping but comes before any dependency work. With
		// no boards there is nothing to group by.
		if(sessionBoards.isEmpty()) {
			LOGGER.debug("No active session boards found for TFS ID: {}", tfsId);
			response.put("noProgramBoards", true);
			return response;
		}

		Map<String, Object> sessionBoardWithIdMap = new HashMap<>();
		for(SessionBoard sessionBoard : sessionBoards) {
			if(PropertyValidator.isValid(sessionBoard.getId())) {
				sessionBoardWithIdMap.put(sessionBoard.getId(), sessionBoard);
			}
		}
		// A session board reached through the item's solution board is attached to the item only
		// when an epic-feature row links the item's tfsId, as epic key, to that board's session.
		for(Item item : items) {
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				String solutionBoardId = item.getSolutionBoard().getId();
				if(solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
					Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
					if(PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
						for(String sessionBoardId : itemLinkedSessionBoardIds) {
							if(sessionBoardWithIdMap.containsKey(sessionBoardId)) {
								SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
								if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
									String sessionId = sessionBoard.getSession().getId();
									String epicKey = item.getTfsId();
									String compositeKey = epicKey + "::" + sessionId;
									if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
										String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
										// This always holds once the key matched, because the
										// stored value is the same session id that forms the
										// second half of the key.
										if (epicSessionId.equalsIgnoreCase(sessionId)) {
											LOGGER.debug("Found epic session id :{}", epicSessionId);
											if (!PropertyValidator.isValid(item.getSessionBoards())) {
												List<SessionBoard> itemLinkedSessionBoards = new ArrayList<SessionBoard>();
												itemLinkedSessionBoards.add(sessionBoard);
												item.setSessionBoards(itemLinkedSessionBoards);
												continue;
											}
											item.getSessionBoards().add(sessionBoard);
											sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
										}
									}
								}
							}
						}
					}
				}
			}
			// The same attachment applies to the extra solution boards in "allSolutionBoards";
			// this path does not update sessionMap.
			if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
				@SuppressWarnings("unchecked")
				List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
				if(PropertyValidator.isValid(additionalSolutionBoards)) {
					for(SolutionBoard solutionBoard : additionalSolutionBoards) {
						String solutionBoardId = solutionBoard.getId();
						if(solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
							Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
							if(PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
								for(String sessionBoardId : itemLinkedSessionBoardIds) {
									if(sessionBoardWithIdMap.containsKey(sessionBoardId)) {
										SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
										if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
											String sessionId = sessionBoard.getSession().getId();
											String epicKey = item.getTfsId();
											String compositeKey = epicKey + "::" + sessionId;
											if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
												String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
												if (epicSessionId.equalsIgnoreCase(sessionId)) {
													LOGGER.debug("Found epic session id :{}", epicSessionId);
													if (!PropertyValidator.isValid(item.getSessionBoards())) {
														List<SessionBoard> itemLinkedSessionBoards = new ArrayList<SessionBoard>();
														itemLinkedSessionBoards.add(sessionBoard);
														item.setSessionBoards(itemLinkedSessionBoards);
														continue;
													}
													item.getSessionBoards().add(sessionBoard);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		Map<String,Date> itemWithDatesMap = new HashMap<String,Date>();

		// Step 6: Filter active items and build item map
		LOGGER.debug("Step 6: Filtering active items and building item maps");
		long step6Start = System.currentTimeMillis();
		// Only items on active session boards take part from here on. Jira dependencies are loaded
		// with this work item as the source.
		List<Item> activeItems = filterActiveItems(items, activeSessionBoardIds);
		List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findBySourceTFSItemTfsId(tfsId);
		// The board/item map is built from the boards known now, before the set is widened just
		// below.
		Map<BoardKey, Map<String, Object>> boardWithItemMap = buildBoardWithItemMap(activeItems, itemWithDatesMap, sessionBoardMap);

		// This reassigns sessions to those of every PI session of the chosen solution boards and
		// adds their active boards to sessionBoardIds.
		if(PropertyValidator.isValid(solutionBoards)) {
			Set<String> uniqueSessionIds = solutionBoards.stream()
					.filter(solutionBoard -> PropertyValidator.isValid(solutionBoard.getPiSessions()))
					.flatMap(solutionBoard -> solutionBoard.getPiSessions().stream())
					.collect(Collectors.toSet());
			if(PropertyValidator.isValid(uniqueSessionIds)) {
				Criteria sessionCriteria = Criteria.where("_id").in(uniqueSessionIds).and("tenant").is(tenant);
				Query sessionQuery = Query.query(sessionCriteria);
				sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
				sessions = mongoTemplate.find(sessionQuery, Session.class);
				activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList());
				sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
			}
		}

		// This third fetch updates only sessionBoardMap. activeSessionBoardIds keeps its earlier
		// contents.
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,false);

		sessionBoards.forEach(sessionBoard -> {
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		LOGGER.debug("Step 5: Building link types map for active session boards");
		long step5Start = System.currentTimeMillis();
		// The link-types map is built from the board list fetched just above, so it includes
		// boards of solution-linked sessions.
		Map<String, Object> boardWithLinkTypesMap = buildBoardLinkTypesMap(sessionBoards,sessionBoardMap);
		long step5End = System.currentTimeMillis();
		LOGGER.debug("Step 5 completed in {} ms", (step5End - step5Start));

		for(ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
			if(PropertyValidator.isValid(itemJiraDependency.getSessionBoardId()) && activeSessionBoardWithItems.containsKey(itemJiraDependency.getSessionBoardId())) {
				List<Item> boardItems = activeSessionBoardWithItems.get(itemJiraDependency.getSessionBoardId());
				if(PropertyValidator.isValid(boardItems)) {
					for(Item boardItem : boardItems) {		
						// Items are matched to the dependency by URL, ignoring case. When
						// sourceItemId is set, only the item with that id receives it; otherwise
						// every item on the board with that URL does.
						if(boardItem.getTfsURL().equalsIgnoreCase(itemJiraDependency.getSourceTFSItem().getUrl())) {
							if(!PropertyValidator.isValid(boardItem.getJiraDependencies())) {
								if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())) {
									if(boardItem.getId().equalsIgnoreCase(itemJiraDependency.getSourceItemId())) {
										List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<ItemJiraDependency>();
										itemJiraDependencyList.add(itemJiraDependency);
										boardItem.setJiraDependencies(itemJiraDependencyList);
										itemJiraDependencyIds.add(itemJiraDependency.getId());
									}
									continue;
								}
								List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<ItemJiraDependency>();
								itemJiraDependencyList.add(itemJiraDependency);
								boardItem.setJiraDependencies(itemJiraDependencyList);
								itemJiraDependencyIds.add(itemJiraDependency.getId());
								continue;
							}
							boolean exists = false;
							for(ItemJiraDependency existingDep : boardItem.getJiraDependencies()) {
								if(existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId())) {
									exists = true;
									break;
								}
							}
							if(!exists) {
								if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())) {
									if(boardItem.getId().equalsIgnoreCase(itemJiraDependency.getSourceItemId())) {
										boardItem.getJiraDependencies().add(itemJiraDependency);
										itemJiraDependencyIds.add(itemJiraDependency.getId());
									}
									continue;
								}
								boardItem.getJiraDependencies().add(itemJiraDependency);
								itemJiraDependencyIds.add(itemJiraDependency.getId());
							}
						}
					}
				}
			}
		}

		itemJiraDependencies = itemJiraDependencyRepository.findByTargetTFSItemTfsId(tfsId);		
		for(ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
			if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId())) {
				if (tfsUrl.equalsIgnoreCase(itemJiraDependency.getTargetTFSItem().getUrl())) {
					for (Item item : activeItems) {
						boolean exists = false;
						// Every active item must carry a non-null jiraDependencies list at this
						// point, since the list is iterated without a check.
						for (ItemJiraDependency existingDep : item.getJiraDependencies()) {
							if (existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId())) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())) {
								if (item.getId().equalsIgnoreCase(itemJiraDependency.getTargetItemId())) {
									item.getJiraDependencies().add(itemJiraDependency);
									// The direction is set on the dependency object itself. When
									// the same object is attached to several items, all of them
									// see "reverse".
									itemJiraDependency.setDirection("reverse");
									itemJiraDependencyIds.add(itemJiraDependency.getId());
								}
								continue;
							}
							itemJiraDependency.setDirection("reverse");
							item.getJiraDependencies().add(itemJiraDependency);
							itemJiraDependencyIds.add(itemJiraDependency.getId());
						}
					}
				}
			}
		}

		// This collects ids for single batched fetches of links, Jira dependencies and team
		// containers. The nested fetches also receive userIds.
		for (Item activeItem : activeItems) {
			if(PropertyValidator.isValid(activeItem.getItemLinks())) {
				for(ItemLink itemLink : activeItem.getItemLinks()) {
					if(PropertyValidator.isValid(itemLink.getId())) {
						itemLinkIds.add(itemLink.getId());
					}
				}
			}
			if(PropertyValidator.isValid(activeItem.getJiraDependencies())) {
				for(ItemJiraDependency jiraDependency : activeItem.getJiraDependencies()) {
					if(PropertyValidator.isValid(jiraDependency.getId())) {
						itemJiraDependencyIds.add(jiraDependency.getId());
					}
				}
			}
			if(PropertyValidator.isValid(activeItem.getTeamContainers())) {
				for(TeamContainer teamContainer : activeItem.getTeamContainers()) {
					if(PropertyValidator.isValid(teamContainer.getId())) {
						teamContainerIds.add(teamContainer.getId());
					}
				}
			}
		}

		Set<String> userIds = new HashSet<>();
		// Empty id sets skip the query, so the maps stay empty and the conversation loops below do
		// nothing.
		if(!itemLinkIds.isEmpty()) {
			itemLinkMap = fetchItemLinksWithNestedObjects(itemLinkIds, tenant,userIds);
		}
		if(!itemJiraDependencyIds.isEmpty()) {
			itemJiraDependencyMap = fetchItemJiraDependenciesWithNestedObjects(itemJiraDependencyIds, tenant,userIds);
		}

		// Collect conversation IDs from ItemLink and ItemJiraDependency and fetch with user
		Set<String> conversationIds = new HashSet<>();
		for (ItemLink link : itemLinkMap.values()) {
			if (PropertyValidator.isValid(link.getConversations())) {
				for (Conversation c : link.getConversations()) {
					if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
						conversationIds.add(c.getId());
					}
				}
			}
		}
		for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
			if (PropertyValidator.isValid(dep.getConversations())) {
				for (Conversation c : dep.getConversations()) {
					if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
						conversationIds.add(c.getId());
					}
				}
			}
		}
		Map<String, Conversation> conversationMap = new HashMap<>();
		// Each stored conversation is swapped for the fetched one when its id was found, and kept
		// as is otherwise. List order is preserved, and user ids are gathered from whichever
		// object is kept.
		if (!conversationIds.isEmpty()) {
			conversationMap = fetchConversationsByIds(conversationIds);
			// Replace conversations in itemLinkMap with fetched conversations (which include user when present)
			for (ItemLink link : itemLinkMap.values()) {
				if (PropertyValidator.isValid(link.getConversations())) {
					List<Conversation> updated = new ArrayList<>();
					for (Conversation c : link.getConversations()) {
						// Conversations with no id are never looked up and are kept unchanged.
						Conversation full = (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) ? conversationMap.get(c.getId()) : null;
						if (PropertyValidator.isValid(full)) {
							if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
								userIds.add(full.getUser().getId());
							}
							updated.add(full);
						} else {
							if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
								userIds.add(c.getUser().getId());
							}
							updated.add(c);
						}
					}
					link.setConversations(updated);
				}
			}
			// Replace conversations in itemJiraDependencyMap with fetched conversations
			for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
				if (PropertyValidator.isValid(dep.getConversations())) {
					List<Conversation> updated = new ArrayList<>();
					for (Conversation c : dep.getConversations()) {
						Conversation full = (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) ? conversationMap.get(c.getId()) : null;
						if (PropertyValidator.isValid(full)) {
							if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
								userIds.add(full.getUser().getId());
							}
							updated.add(full);
						} else {
							if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
								userIds.add(c.getUser().getId());
							}
							updated.add(c);
						}
					}
					dep.setConversations(updated);
				}
			}

		}

		long step6End = System.currentTimeMillis();
		LOGGER.debug("Step 6 completed in {} ms, filtered {} active items", (step6End - step6Start), activeItems.size());

		// Step 7: Build dependencies for each board/item combination
		Map<TfsItemKey,Object> missingItems = new HashMap<TfsItemKey,Object>();
		LOGGER.debug("Step 7: Building dependencies for each board/item");
		long step7Start = System.currentTimeMillis();
		Set<String> dependentItemIds = new HashSet<String>();
		Set<String> containerIds = new HashSet<String>();
		Map<String, Object> almDependenciesMap = new HashMap<String, Object>();
		// dependentItemIds, containerIds, almDependenciesMap and missingItems go in empty and are
		// read after this call. missingItems keys use (dependencyId, current work item tfsId).
		Map<String, Object> boardWithDependenciesMap = buildBoardWithDependenciesMap(
				boardWithItemMap, itemWithDatesMap, dependentItemIds, containerIds, missingItems, tenant,
				itemLinkMap, itemJiraDependencyMap, teamContainerMap,
				sessionBoardMap, teamContainerIds, boardWithLinkTypesMap, sessionBoardIds, almDependenciesMap, conversationMap);
		long step7End = System.currentTimeMillis();
		LOGGER.debug("Step 7 completed in {} ms, found {} dependent items, {} container IDs", (step7End - step7Start), dependentItemIds.size(), containerIds.size());

		Map<String,Item> dependentItemsMap = new HashMap<String,Item>();
		Map<TfsItemKey,Item> dependentItemWithTfsId = new HashMap<TfsItemKey ,Item>();


		// This drops blank ids before they are turned into ObjectIds.
		dependentItemIds = dependentItemIds.stream().filter(PropertyValidator::isValid).collect(Collectors.toSet());
		List<Item> dependencyItems = new ArrayList<Item>();
		// With solution boards, every dependent item is loaded. Without them, only items with no
		// solution board and at least one active session board are kept.
		if(PropertyValidator.isValid(solutionBoards)) {
			LOGGER.debug("Finding dependent items by solution boards with item Ids: {}", dependentItemIds);
			// Filter out invalid ObjectIds before converting
			List<String> invalidDependentItemIdStrings = dependentItemIds.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidDependentItemIdStrings.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for dependentItemIds (solution boards branch): {}", invalidDependentItemIdStrings.size(), invalidDependentItemIdStrings);
			}
			List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(id -> new ObjectId(id))
					.collect(Collectors.toList());
			BasicDBObject dependencyWhere = new BasicDBObject();
			dependencyWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
			dependencyWhere.append("tenant", tenant);
			List<DBObject> dependencyPipe = buildItemAggregationPipeline(dependencyWhere);
			dependencyItems = executeItemAggregation(dependencyPipe, teamContainerIds, sessionBoardIds);
		} else {
			// No solution boards - filter out items that belong to solution boards
			LOGGER.debug("Fetching dependent items without solution boards for {} item IDs", dependentItemIds.size());
			LOGGER.debug("Active session board IDs: {}", activeSessionBoardIds);
			// Filter out invalid ObjectIds before converting
			List<String> invalidDependentItemIdStringsFallback = dependentItemIds.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidDependentItemIdStringsFallback.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for dependentItemIds (fallback branch): {}", invalidDependentItemIdStringsFallback.size(), invalidDependentItemIdStringsFallback);
			}
			List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(id -> new ObjectId(id))
					.collect(Collectors.toList());
			BasicDBObject fallbackWhere = new BasicDBObject();
			fallbackWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
			fallbackWhere.append("tenant", tenant);
			List<DBObject> fallbackPipe = buildItemAggregationPipeline(fallbackWhere);
			// This filter uses activeSessionBoardIds as it stands now; boards added at the refetch
			// below are not considered.
			List<Item> allDependentItems = executeItemAggregation(fallbackPipe, teamContainerIds, sessionBoardIds);
			LOGGER.debug("Fetched {} dependent items from database", allDependentItems.size());
			// Filter out items that belong to solution boards
			dependencyItems = allDependentItems.stream()
					.filter(item -> {
						LOGGER.debug("Processing item: {} with sessionBoards: {}", item.getId(), item.getSessionBoards() != null ? item.getSessionBoards().size() : "null");
						// Filter out items that have a solution board
						if (PropertyValidator.isValid(item.getSolutionBoard())) {
							LOGGER.debug("Item {} has solution board, excluding", item.getId());
							return false;
						}
						// Filter out items that don't have active session boards
						if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
							boolean hasActiveSessionBoard = item.getSessionBoards().stream().anyMatch(sessionBoard -> {
								if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
									boolean isActive = activeSessionBoardIds.contains(sessionBoard.getId());
									LOGGER.debug("Session board {} for item {} is active: {}", sessionBoard.getId(), item.getId(), isActive);
									return isActive;
								}
								return false;
							});
							if (hasActiveSessionBoard) {
								LOGGER.debug("Item {} has active session board, including", item.getId());
								return true;
							} else {
								LOGGER.debug("Item {} has no active session boards, excluding", item.getId());
								return false;
							}
						} else {
							LOGGER.debug("Item {} has no session boards, excluding", item.getId());
							return false;
						}
					})
					.collect(Collectors.toList());
			LOGGER.debug("Filtered to {} dependent items without solution boards and with active session boards", dependencyItems.size());
		}

		//Fetch session boards for dependency items
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,false);
		// This fourth fetch covers boards added while loading dependent items and registers them
		// as active.
		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		if(!epicKeyWithSessionIdMap.isEmpty()) {			
			// The epic key is the part before "::" in each composite key. For example, "E-1::s1"
			// gives "E-1", and the set removes repeats of the same epic across sessions.
			Set<String> epicKeys = epicKeyWithSessionIdMap.keySet().stream().map(key -> key.split("::")[0]).collect(Collectors.toSet());
			BasicDBObject epicItemsWhere = new BasicDBObject();
			epicItemsWhere.append("tfsId", new BasicDBObject("$in", epicKeys));
			epicItemsWhere.append("tenant", tenant);
			List<DBObject> epicItemsPipe = buildItemAggregationPipeline(epicItemsWhere);
			List<Item> epicItems = executeItemAggregation(epicItemsPipe, teamContainerIds, sessionBoardIds);

			if(PropertyValidator.isValid(epicItems)) {
				for (Item epicItem : epicItems) {
					// Epic items are keyed by tfsId here, while dependency items below are keyed
					// by Mongo id. dependentItemsMap therefore holds both kinds of key, and
					// lookups by dependency key or targetItemId can hit either.
					dependentItemsMap.put(epicItem.getTfsId(), epicItem);
					if(PropertyValidator.isValid(epicItem.getSessionBoards())) {
						// Only the item's first session board is used for the key.
						SessionBoard sessionBoard = sessionBoardMap.get(epicItem.getSessionBoards().get(0).getId());
						if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
							// The key holds (item tfsId, session id of the item's first session
							// board), even though TfsItemKey names its fields dependencyId and
							// tfsKey. Only the first session board is considered.
							TfsItemKey tfsItemKey = new TfsItemKey(epicItem.getTfsId(), sessionBoard.getSession().getId());
							dependentItemWithTfsId.put(tfsItemKey, epicItem);
						}
					}
				}
			}			
		}

		LOGGER.debug("Dependent items found: {}", dependencyItems.size());
		if(PropertyValidator.isValid(dependencyItems)) {
			// The solution boards of dependency items add their PI sessions to
			// solutionBoardsLinkedSessions, so the epic-feature query below reaches them.
			for (Item dependencyItem : dependencyItems) {
				dependentItemsMap.put(dependencyItem.getId(), dependencyItem);
				if(PropertyValidator.isValid(dependencyItem.getSessionBoards())) {
					SessionBoard sessionBoard = sessionBoardMap.get(dependencyItem.getSessionBoards().get(0).getId());
					if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
						TfsItemKey tfsItemKey = new TfsItemKey(dependencyItem.getTfsId(), sessionBoard.getSession().getId());
						dependentItemWithTfsId.put(tfsItemKey, dependencyItem);
					}
				}
				if(PropertyValidator.isValid(dependencyItem.getSolutionBoard())) {
					SolutionBoard solutionBoard = dependencyItem.getSolutionBoard();
					if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
						for(String piSession : solutionBoard.getPiSessions()) {
							if(PropertyValidator.isValid(piSession)) {
								solutionBoardsLinkedSessions.add(piSession);
							}
						}
					}
				}
				// Also check additional solution boards stored in fields.allSolutionBoards
				if(PropertyValidator.isValid(dependencyItem.getFields()) && dependencyItem.getFields().containsKey("allSolutionBoards")) {
					@SuppressWarnings("unchecked")
					List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) dependencyItem.getFields().get("allSolutionBoards");
					if(PropertyValidator.isValid(additionalSolutionBoards)) {
						for(SolutionBoard solutionBoard : additionalSolutionBoards) {
							if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
								for(String piSession : solutionBoard.getPiSessions()) {
									if(PropertyValidator.isValid(piSession)) {
										solutionBoardsLinkedSessions.add(piSession);
									}
								}
							}
						}
					}
				}
			}
		}

		long epicSolutionStart = System.currentTimeMillis();
		LOGGER.debug("Building epic features and linked solution boards for epic items");
		Map<String,Set<String>> epicLinkedSolutionBoardsMap = new HashMap<String,Set<String>>();
		Map<String,Container> epicLinkedContainersMap = new HashMap<String,Container>();

		Map<String,List<String>> epicKeyToContainerIds = new HashMap<>();
		// The new epic-feature rows are appended to those from the first query, and the maps are
		// rebuilt over both. Repeated rows only rewrite the same keys. For featureWithEpicMap, the
		// last epic seen for a feature wins.
		if(PropertyValidator.isValid(solutionBoardsLinkedSessions)) {
			Criteria additionalEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
			Query additionalEpicQuery = Query.query(additionalEpicCriteria);
			additionalEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
			// Field projection: these EpicFeature objects carry only the listed fields.
			epicFeatures.addAll(mongoTemplate.find(additionalEpicQuery, EpicFeature.class));
			Map<String,String> featureWithEpicMap = new HashMap<String,String>();
			for(EpicFeature epicFeature : epicFeatures) {
				if(PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
					String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
					epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
				}
				if(PropertyValidator.isValid(epicFeature.getFeatureId())) {
					featureWithEpicMap.put(epicFeature.getFeatureId(), epicFeature.getEpicKey());
				}
				if ( PropertyValidator.isValid(epicFeature.getSolutionBoardId())) {
					epicLinkedSolutionBoardsMap.computeIfAbsent(epicFeature.getEpicKey(), k -> new HashSet<String>()).add(epicFeature.getSolutionBoardId());
				}
			}

			// Feature items linked to an epic supply the containers of their team containers.
			// These are gathered per epic key and added to containerIds for the container query
			// below.
			if(!featureWithEpicMap.isEmpty()) {
				// Filter out invalid ObjectIds before converting
				List<ObjectId> featureWithEpicObjIds = featureWithEpicMap.keySet().stream()
						.filter(PropertyValidator::isValid)
						.filter(ObjectId::isValid)
						.map(ObjectId::new)
						.collect(Collectors.toList());
				BasicDBObject featureItemsWhere = new BasicDBObject();
				featureItemsWhere.append("_id", new BasicDBObject("$in", featureWithEpicObjIds));
				featureItemsWhere.append("tenant", tenant);

				List<DBObject> featureItemsPipe = buildItemAggregationPipeline(featureItemsWhere);
				List<Item> featureItems = executeItemAggregation(featureItemsPipe, teamContainerIds, sessionBoardIds);

				// This map is fetched again further down once all team container ids are known.
				// This copy serves only the epic container lookup.
				teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
				for(Item featureItem : featureItems) {
					String epicKey = featureWithEpicMap.get(featureItem.getId());
					if(PropertyValidator.isValid(epicKey)) {
						if(PropertyValidator.isValid(featureItem.getTeamContainers())) {
							for (TeamContainer teamContainer : featureItem.getTeamContainers()) {
								TeamContainer fetchedTeamContainer = teamContainerMap.get(teamContainer.getId());
								if(PropertyValidator.isValid(fetchedTeamContainer) && PropertyValidator.isValid(fetchedTeamContainer.getContainer()) && PropertyValidator.isValid(fetchedTeamContainer.getContainer().getId())) {
									String containerId = fetchedTeamContainer.getContainer().getId();

									epicKeyToContainerIds.computeIfAbsent(epicKey, k -> new ArrayList<>()).add(containerId);
									containerIds.add(containerId);
								}
							}
						}
					}
				}
			}

			// Filter out invalid ObjectIds before converting
			List<ObjectId> solutionBoardLinkedSessionIdObjs = solutionBoardsLinkedSessions.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(ObjectId::new)
					.collect(Collectors.toList());
			Criteria additionalSessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIdObjs).and("tenant").is(tenant);
			Query additionalSessionQuery = Query.query(additionalSessionCriteria);
			additionalSessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
			// Sessions and active board ids are appended, not replaced, so both lists can hold
			// repeats across the three session queries.
			sessions.addAll(mongoTemplate.find(additionalSessionQuery, Session.class));
			activeSolutionLinkedBoardIds.addAll(sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList()));
		}
		long epicSolutionEnd = System.currentTimeMillis();
		LOGGER.debug("Built epic features and linked solution boards in {} ms", (epicSolutionEnd - epicSolutionStart));

		// Every session loaded so far is made available by id for the titles and across-board
		// lookups below.
		for (Session session : sessions) {
			if(PropertyValidator.isValid(session.getId())) {
				sessionMap.put(session.getId(), session);
			}
		}

		// An empty containerIds set makes $in match nothing, so containerMap stays empty.
		Criteria containerCriteria = Criteria.where("_id").in(containerIds).and("tenant").is(tenant);
		Query containerQuery = Query.query(containerCriteria);
		containerQuery.fields().include("_id").include("label").include("sequence").include("endDate");
		List<Container> containers = mongoTemplate.find(containerQuery, Container.class);
		Map<String, Container> containerMap = new HashMap<String, Container>();
		if(PropertyValidator.isValid(containers)) {

			for(Container container : containers) {
				containerMap.put(container.getId(), container);
			}

		}

		if(PropertyValidator.isValid(epicKeyToContainerIds)) {
			for(Map.Entry<String, List<String>> entry : epicKeyToContainerIds.entrySet()) {
				String epicKey = entry.getKey();
				List<String> ids = entry.getValue();
				if(PropertyValidator.isValid(ids)) {
					// This picks the container with the highest sequence. Because max is used with
					// nullsLast, a null sequence ranks above every number. For example, sequences
					// 3, null and 5 pick the container whose sequence is null.
					Container best = ids.stream()
							.map(containerMap::get)
							.filter(Objects::nonNull)
							.max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())))
							.orElse(null);
					if(PropertyValidator.isValid(best)) {
						// itemWithDatesMap is keyed by item id elsewhere and by epic key here.
						// Each epic gets the end date of its chosen container.
						itemWithDatesMap.put(epicKey, best.getEndDate());
						epicLinkedContainersMap.put(epicKey, best);
					}
				}
			}
		}

		// This refetch picks up team container ids added by the item aggregations above.
		if(!teamContainerIds.isEmpty()) {
			teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
		}

		long dependenciesEnrichStart = System.currentTimeMillis();
		// First pass over the PI boards. Each dependency entry is keyed by item id and resolved
		// through dependentItemsMap, falling back to targetItemId. Each board map must carry
		// "boardSessionId".
		for(Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
			Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
			if(PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
				Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
				String boardSessionId = piBoardWithDependenciesMap.get("boardSessionId").toString();

				Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> itemEntry = iterator.next();

					String itemId = itemEntry.getKey();
					Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();	
					Item item = dependentItemsMap.get(itemId);
					if(!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						String targetItemId = (String) dependencyMap.get("targetItemId");
						item = dependentItemsMap.get(targetItemId);
					}
					// A dependency whose source session is not this board's session does not
					// belong to this board and is removed.
					if(PropertyValidator.isValid(dependencyMap.get("sourceSessionId"))) {
						String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
						if(PropertyValidator.isValid(sourceSessionId) && !sourceSessionId.equalsIgnoreCase(boardSessionId)) {
							LOGGER.debug("Dependency id :{} does not belong to session id: {}, removing it.", dependencyMap.get("dependencyId").toString(), boardSessionId);
							// Removal goes through the iterator so the loop over the same map can
							// continue without a ConcurrentModificationException.
							iterator.remove();
							continue;
						}
					}
					if(PropertyValidator.isValid(item)) {
						// The solution-only flag is cleared when the item's first board lies in
						// this board's session.
						if(PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && dependencyMap.containsKey("isSolutionOnly")) {
							String sessionBoardId = item.getSessionBoards().get(0).getId();							
							SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
							if(PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(sessionBoardObj.getSession()) && boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
								dependencyMap.remove("isSolutionOnly");
							}
						}
						else if (!PropertyValidator.isValid(item.getSessionBoards()) && !dependencyMap.containsKey("isSolutionOnly") && "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
							// An "isArchive" flag with an empty "dependencyType" marks an entry
							// shown as archived. The entry is also queued for the missing-item
							// lookup.
							dependencyMap.put("isArchive", true);
							dependencyMap.put("dependencyType", "");
							String dependencyId = dependencyMap.get("dependencyId").toString();
							TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
							missingItems.put(tfsItemKey, dependencyMap);
							continue;
						} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && PropertyValidator.isValid(item.getSessionBoards())) {
							SessionBoard fetchedSessionBoard = sessionBoardMap.get(item.getSessionBoards().get(0).getId());
							if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && !boardSessionId.equalsIgnoreCase(fetchedSessionBoard.getSession().getId())) {
								String dependencyId = dependencyMap.get("dependencyId").toString();
								TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
								dependencyMap.put("isArchive", true);
								dependencyMap.put("dependencyType", "");
								missingItems.put(tfsItemKey, dependencyMap);
								continue;
							}
						}
						// A "kendis" reverse link stays only if the item still has an ItemLink
						// with the dependency id. "reverseLink" must be a Boolean.
						if(dependencyMap.containsKey("reverseLink") && "kendis".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
							boolean reverseLink = (boolean) dependencyMap.get("reverseLink");
							if(reverseLink) {
								LOGGER.debug("Found reverse link for item with ID: {}", itemId);
								String dependencyId = (String) dependencyMap.get("dependencyId");
								if(!PropertyValidator.isValid(item.getItemLinks())) {
									LOGGER.debug("Dependency ID :{} is not valid for item with ID: {}", dependencyId, itemId);
									iterator.remove();
									continue;
								}
								ItemLink itemLink = item.getItemLinks().stream()
										.filter(link -> dependencyId.equals(link.getId()))
										.findFirst()
										.orElse(null);
								if(itemLink == null) {
									iterator.remove();
									LOGGER.debug("ItemLink with ID :{} not found, removing it from dependencies list", dependencyId);
									continue;
								}
							}
						}
						enrichDependencyMap(item, dependencyMap, itemWithDatesMap,items,containerMap,epicLinkedContainersMap,tenant ,teamContainerMap);
					} else {
						LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in pi boards", itemId);
						// For unresolved items, "kendis" links are dropped and "alm" links are
						// kept as archived missing items. linkType must be present.
						if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
							iterator.remove();
							continue;
						} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {							
							String dependencyId = dependencyMap.get("dependencyId").toString();
							TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
							dependencyMap.put("isArchive", true);
							dependencyMap.put("dependencyType", "");
							missingItems.put(tfsItemKey, dependencyMap);
						}

					}
				}
			}
		}
		long dependenciesEnrichEnd = System.currentTimeMillis();
		LOGGER.debug("Dependencies enriched in {} ms", (dependenciesEnrichEnd - dependenciesEnrichStart));

		// The missing items are loaded before the solution board pass, which reads missingItems.
		if(!missingItems.isEmpty()) {
			LOGGER.debug("Missing Items size :{}",missingItems.size());
			fetchTfsMissingItems(missingItems);
		}

		if(PropertyValidator.isValid(solutionBoards)) {
			long solutionBoardsStart = System.currentTimeMillis();
			for(Map.Entry<String, Set<String>> entry : solutionBoardWithPiBoard.entrySet()) {
				String solutionBoardId = entry.getKey();
				Set<String> piBoards = entry.getValue();
				Map<String, Object> piBoardWithDependencies = new HashMap<String,Object>();
				Map<String,Object> acrossBoardDependencies = new HashMap<String,Object>();
				if(PropertyValidator.isValid(piBoards)) {
					for(String piBoard : piBoards) {
						Map<String, Object> piBoardMap = findBoardDataBySessionBoardId(boardWithDependenciesMap, piBoard,solutionBoardId);
						if(PropertyValidator.isValid(piBoardMap)) {
							// Copy one level deep. The board map and each nested map, such as
							// "dependencies", are new objects, so removals and setValue calls
							// below change only this solution board's view. The dependency maps
							// inside them are still the objects held in boardWithDependenciesMap,
							// so a put on dependencyMap, such as "isSolutionOnly", also shows up
							// in the PI board result. Branches that must leave that result alone
							// store a modified copy through setValue instead.
							Map<String, Object> copiedMap = new HashMap<>();
							for (Map.Entry<String, Object> piBoardEntry : piBoardMap.entrySet()) {
								String key = piBoardEntry.getKey();
								Object value = piBoardEntry.getValue();
								if (value instanceof Map) {
									Map<String, Object> innerMap = new HashMap<>((Map<String, Object>) value);
									copiedMap.put(key, innerMap);
								} else {
									copiedMap.put(key, value);
								}
							}
							piBoardWithDependencies.put(piBoard, copiedMap);
							Map<String, Object> itemWithDependencies = (Map<String, Object>) copiedMap.get("dependencies");
							String boardSessionId = (String) copiedMap.get("boardSessionId");

							Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Object> itemEntry = iterator.next();
								String itemId = itemEntry.getKey();
								Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
								Session epicLinkedSession=null;
								Item item = dependentItemsMap.get(itemId);
								String sourceKey = (String) dependencyMap.get("sourceKey");
								// A dependency from an epic that is not linked to this solution
								// board is removed.
								if(PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(sourceKey)) {
									Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(sourceKey);
									if(PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardId)) {
										LOGGER.debug("Removing sourceKey :{} epic from dependencies as it is not linked to solution board with ID :{}", sourceKey, solutionBoardId);
										iterator.remove();
										continue;
									}

								}
								
								if(!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
									String targetItemId = (String) dependencyMap.get("targetItemId");
									item = dependentItemsMap.get(targetItemId);
								}
								// An "alm" dependency on an item without team containers is
								// replaced by its entry in almDependenciesMap, or by a copy of a
								// matching missing item keyed by targetKey.
								if(PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId")) && PropertyValidator.isValid(dependencyMap.get("targetContainerId"))
										&& !PropertyValidator.isValid(item.getTeamContainers()) 
										&& "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
									String targetItemId = (String) dependencyMap.get("targetItemId");
									if(almDependenciesMap.containsKey(targetItemId)) {
										itemWithDependencies.put(targetItemId, almDependenciesMap.get(targetItemId));
										continue;
									}

									String targetKey = (String) dependencyMap.get("targetKey");
									if(PropertyValidator.isValid(targetKey)) {
										// Scans every missing-item key and compares its second
										// part. For entries added in this method, that part is the
										// current work item's tfsId. The first match in HashMap
										// order is used.
										TfsItemKey missingItemKey = missingItems.keySet().stream().filter(i -> i.getTfsKey().equalsIgnoreCase(targetKey)).findFirst().orElse(null);
										if(PropertyValidator.isValid(missingItemKey) ) {
											iterator.remove();
											Map<String, Object> missingItemMap = (Map<String, Object>) missingItems.get(missingItemKey);
											itemWithDependencies.put(targetKey, new HashMap<>(missingItemMap));
											continue;
										}
									}
								}

								String targetKey = null;
								if(PropertyValidator.isValid(dependencyMap.get("targetKey"))){
									targetKey = (String) dependencyMap.get("targetKey");
									String epicLinkedSessionId = null;
									// Appending "::" makes this an exact epic match. For example,
									// targetKey "E-1" matches "E-1::s1" but not "E-10::s1". With
									// several sessions for one epic, HashMap order decides which
									// session is taken.
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey + "::")) {
											epicLinkedSessionId = epicEntry.getValue();
											break;
										}
									}
									if (PropertyValidator.isValid(epicLinkedSessionId)) {
										epicLinkedSession= sessionMap.get(epicLinkedSessionId);
									}
								} else if(PropertyValidator.isValid(item)) {
									targetKey = item.getTfsId();
									String epicLinkedSessionId = null;
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey + "::")) {
											epicLinkedSessionId = epicEntry.getValue();
											break;
										}
									}
									if (PropertyValidator.isValid(epicLinkedSessionId)) {
										epicLinkedSession = sessionMap.get(epicLinkedSessionId);
									}
								}
								// The target board title comes from the session the target epic is
								// linked to, when there is one.
								if(PropertyValidator.isValid(epicLinkedSession)) {
									dependencyMap.put("targetBoardTitle", epicLinkedSession.getTitle());								
								}
								// For an archived entry that is not solution-only: it is kept as
								// is if the target has an epic, dropped if it is "kendis", and for
								// "alm" the code tries to resolve it on a board of this solution
								// before queuing it as missing.
								if(dependencyMap.containsKey("isArchive") && !dependencyMap.containsKey("isSolutionOnly")) {
									//check if item is linked to any epic
	
									boolean hasEpic = false;
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey + "::")) {
											hasEpic = true;
											break;
										}
									}
									if(hasEpic) {										
										continue;
									} else if("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
										LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
										iterator.remove();
										continue;
									} else if("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
										// piBoardId is the board the dependency was recorded on,
										// when known.
										String piBoardId = null;
										if (PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
											piBoardId = dependencyMap.get("sessionBoardId").toString();
										} 
										if(!PropertyValidator.isValid(item)) {
											// The values of allSolutionBoardsWithPiSessions are
											// session ids, not board ids, so each key built here
											// is (targetKey, sessionId). That is the shape of the
											// keys stored in dependentItemWithTfsId. When several
											// sessions match, the last one in set order wins.
											Set<String> solutionLinkedpiBoards = allSolutionBoardsWithPiSessions.get(solutionBoardId);
											for(String solutionLinkedpiBoard : solutionLinkedpiBoards) {
												TfsItemKey tfsItemKey = new TfsItemKey(targetKey, solutionLinkedpiBoard);
												if(dependentItemWithTfsId.containsKey(tfsItemKey)) {													
													item = dependentItemWithTfsId.get(tfsItemKey);													
												}
											}
										}
										// If the resolved item sits on that same board it is
										// enriched in place. Otherwise the entry becomes an
										// across-board dependency when the item's session belongs
										// to this solution and the item is on that session's
										// active board.
										if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
											String sessionBoardId = item.getSessionBoards().get(0).getId();
											SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);										
											if(PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(piBoardId) && piBoardId.equalsIgnoreCase(sessionBoardObj.getId())) {											
												enrichDependencyMap(item, new HashMap<>(dependencyMap), itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
												continue;
											} else if(PropertyValidator.isValid(sessionBoardObj) && sessionBoardIds.contains(sessionBoardObj.getId())) {
												Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
												if(PropertyValidator.isValid(piSessions) && piSessions.contains(sessionBoardObj.getSession().getId()) && sessionBoardObj.getSession().getActiveSessionBoard().equalsIgnoreCase(item.getSessionBoards().get(0).getId())) {
													Map<String,Object> acrossBoardDependency = new HashMap<String,Object>(dependencyMap);
													acrossBoardDependency.remove("isArchive");
													enrichAcrossBoardDependency(sessionBoardObj.getSession(), acrossBoardDependency, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
													itemEntry.setValue(acrossBoardDependency);
													continue;
												}												
											}
										}
										String dependencyId = dependencyMap.get("dependencyId").toString();
										TfsItemKey missingTfsItemKey = new TfsItemKey(dependencyId, tfsId);
										missingItems.put(missingTfsItemKey, dependencyMap);										
									}									
									continue;
								} else if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
									// This path is for an item whose first board is neither the
									// dependency's board nor the active board of its session. It
									// becomes across-board when the board or both sessions belong
									// to this solution; otherwise it is archived or removed.
									SessionBoard sessionBoard = item.getSessionBoards().get(0);
									String sourceSessionBoardId = dependencyMap.get("sessionBoardId").toString();
									if(!sourceSessionBoardId.equalsIgnoreCase(sessionBoard.getId())) {
										SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
										if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession())) {
											if(!sourceSessionBoardId.equalsIgnoreCase(fetchedSessionBoard.getSession().getActiveSessionBoard())) {
												// solutionBoardWithPiBoard holds session board ids,
												// so the fetched board id is checked directly.
												Set<String> solutionLinkedpiBoards = solutionBoardWithPiBoard.get(solutionBoardId);
												if(PropertyValidator.isValid(solutionLinkedpiBoards) && solutionLinkedpiBoards.contains(fetchedSessionBoard.getId())) {
													enrichAcrossBoardDependency(fetchedSessionBoard.getSession(), dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
													// dependencyMap is shared with the PI board result
													// (see the copy above), so this flag also appears
													// there.
													dependencyMap.put("isSolutionOnly", true);
													continue;
												} else if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
													Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
													String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
													String targetSessionId = (String) dependencyMap.get("targetSessionId");
													if(PropertyValidator.isValid(piSessions) && piSessions.contains(sourceSessionId) && piSessions.contains(targetSessionId)
															 &&  PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
														Session targetSession = sessionMap.get(targetSessionId);
														enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
														dependencyMap.put("isSolutionOnly", true);
														continue;
													}
												}
												// A solution-only entry is kept as an archived copy
												// so that the shared map is not altered; any other
												// entry is removed.
												if (dependencyMap.containsKey("isSolutionOnly")) {
													Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
													copy.put("isArchive", true);
													copy.put("dependencyType", "");
													itemEntry.setValue(copy);
												} else {
													LOGGER.debug("Removing dependency Id: {} as it does not belong to solutionBoard :{}",dependencyMap.get("dependencyId"), solutionBoardId);
													iterator.remove();
												}
												continue;
											}
										}
									}
								}
								if((PropertyValidator.isValid(item) && isItemInSolutionBoard(item, solutionBoardId,epicLinkedSolutionBoardsMap))) {
									if(PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
										String targetSessionId = (String) dependencyMap.get("targetSessionId");
										if(PropertyValidator.isValid(targetSessionId)) {
											// A target in this board's own session stays an
											// ordinary PI board dependency.
											if(targetSessionId.equalsIgnoreCase(boardSessionId)) {											
												continue;
											}
										}
									}
									// A session linked through an epic takes precedence over the
									// item's own first board.
									if((PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) || epicLinkedSession != null) {
										if(PropertyValidator.isValid(epicLinkedSession)) {
											if(!epicLinkedSession.getActiveSessionBoard().equalsIgnoreCase(piBoard)) {
												if(isItemInSolutionBoard(item, solutionBoardId,null)) {
													enrichAcrossBoardDependency(epicLinkedSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
												} else {
													Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
													copy.put("isArchive", true);
													copy.put("dependencyType", "");
													itemEntry.setValue(copy);
												}
												continue;
											} 
										} else if(PropertyValidator.isValid(item.getSessionBoards())) {
											SessionBoard sessionBoard = item.getSessionBoards().get(0);
											sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
											if(!sessionBoard.getId().equalsIgnoreCase(piBoard)) {
												enrichAcrossBoardDependency(sessionBoard.getSession(), dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
												continue;
											}
										} 
									}
									// When source and target sessions differ, the entry is treated
									// as across-board using the target session.
									if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
										String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
										String targetSessionId = (String) dependencyMap.get("targetSessionId");
										if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
											Session targetSession = sessionMap.get(targetSessionId);
											enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
										}
									}
									continue;
								} else if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
									// An item tied to a different solution board is archived;
									// otherwise the entry goes across boards to the target
									// session.
									String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
									String targetSessionId = (String) dependencyMap.get("targetSessionId");
									if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
										if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSolutionBoard()) && !isItemInSolutionBoard(item, solutionBoardId,null)) {
											Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
											copy.put("isArchive", true);
											copy.put("dependencyType", "");
											itemEntry.setValue(copy);
										} else {
											Session targetSession = sessionMap.get(targetSessionId);
											enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
										}
										continue;
									}
								}
								
								// Fallback for entries no branch above handled: "kendis" links
								// survive only when the item's first board is in this solution,
								// and "alm" links may be swapped for a missing item.
								LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in solution boards", itemId);
								if("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
									if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
										SessionBoard sessionBoard = item.getSessionBoards().get(0);
										Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
										if(PropertyValidator.isValid(solutionLinkedSessionIds) && solutionLinkedSessionIds.contains(sessionBoard.getId())) {
											continue;
										}
									}
									LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
									iterator.remove();
								} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {									
									if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
										SessionBoard sessionBoard = item.getSessionBoards().get(0);
										Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
										if(PropertyValidator.isValid(solutionLinkedSessionIds) && solutionLinkedSessionIds.contains(sessionBoard.getId())) {
											continue;
										}
									}
									if(item == null) {
										LOGGER.debug("Item is null with id: {}, checking from missing items list", itemId);
										if(PropertyValidator.isValid(targetKey)) {
											String missingTargetKey = dependencyMap.get("targetKey").toString();
											TfsItemKey missingItemKey = missingItems.keySet().stream().filter(i -> i.getTfsKey().equalsIgnoreCase(missingTargetKey)).findFirst().orElse(null);
											if(PropertyValidator.isValid(missingItemKey) ) {
												Map<String, Object> missingItemMap = (Map<String, Object>) missingItems.get(missingItemKey);
												if(PropertyValidator.isValid(missingItemMap)) {
													LOGGER.debug("Item is null with id: {}, adding from missing items list", itemId);
													itemEntry.setValue(missingItemMap);
													missingItemMap.put("isArchive", true);
													missingItemMap.put("dependencyType", "");
													itemWithDependencies.put(targetKey, new HashMap<>(missingItemMap));
												}
												continue;
											}
										}
									}
								}
								// An item that belongs to another solution board is shown as an
								// archived copy.
								if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSolutionBoard()) && !isItemInSolutionBoard(item, solutionBoardId,null)) {
									Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
									copy.put("isArchive", true);
									copy.put("dependencyType", "");
									itemEntry.setValue(copy);	
								} 
							}
						}
					}
					// solutionBoardId comes from solutionBoardWithPiBoard, whose keys were taken
					// only from solutionBoards. A match therefore always exists and get() finds
					// it.
					SolutionBoard solutionBoard = solutionBoards.stream().filter(s -> s.getId().equals(solutionBoardId)).findFirst().get();
					piBoardWithDependencies.put("boardTitle", solutionBoard.getTitle());
					piBoardWithDependencies.put("acrossBoardDependencies", acrossBoardDependencies);
					solutionBoardWithDependenciesMap.put(solutionBoardId, piBoardWithDependencies);					
				}
			}
			long solutionBoardsEnd = System.currentTimeMillis();
			LOGGER.debug("Processed solution boards in {} ms", (solutionBoardsEnd - solutionBoardsStart));
		}
		long solutionBoardWithDependenciesStart = System.currentTimeMillis();
		// An item listed in acrossBoardDependencies is removed from every PI board of that
		// solution board, whether matched by item id or by targetKey, so it appears only once.
		for(Object solutionBoardWithDependencies : solutionBoardWithDependenciesMap.values()) {
			Map<String, Object> solutionBoardDependenciesMap = (Map<String, Object>) solutionBoardWithDependencies;
			Map<String,Object> acrossBoardDependencies = (Map<String, Object>) solutionBoardDependenciesMap.get("acrossBoardDependencies");
			if (PropertyValidator.isValid(acrossBoardDependencies)) {
				//need to remove all the across dependency ids from pi board dependencies
				for (Map.Entry<String, Object> entry : solutionBoardDependenciesMap.entrySet()) {
					// Only keys shaped like a 24-hex-digit ObjectId are PI board entries. Keys
					// such as "boardTitle" and "acrossBoardDependencies" fail the pattern and are
					// skipped.
					if(entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
						Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
						if(PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
							Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
							Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Object> itemEntry = iterator.next();
								String itemId = itemEntry.getKey();
								Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
								String targetKey = null;
								if(PropertyValidator.isValid(dependencyMap.get("targetKey"))){
									targetKey = (String) dependencyMap.get("targetKey");
								}
								if(acrossBoardDependencies.containsKey(itemId) || acrossBoardDependencies.containsKey(targetKey)) {									
									iterator.remove();
									LOGGER.debug("Found item id :{} in acrossBoardDependencies list, removing it against pi board", itemId);
								}

							}
						}
					}
				}
			}
			// The consolidation runs over every solution board each time the outer loop runs.
			// Repeat runs work on maps already collapsed.
			for (Map.Entry<String, Object> solutionBoardEntry : solutionBoardWithDependenciesMap.entrySet()) {				
				Map<String, Object> solutionBoardEntryVal = (Map<String, Object>) solutionBoardEntry.getValue();
				for (Map.Entry<String, Object> entry : solutionBoardEntryVal.entrySet()) {
					if(entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
						Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
						Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
						Map<String, Object> consolidatedDependencies = new HashMap<String, Object>();
						for(Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
							String dependencyKey = dependencyEntry.getKey();
							Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
							String targetKey = (String) dependencyMap.get("targetKey");
							if(PropertyValidator.isValid(targetKey)) {
								// A target epic not linked to this solution board is marked
								// archived, not removed.
								if(PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(targetKey)) {
									Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(targetKey);
									if(PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardEntry.getKey())) {									
										dependencyMap.put("isArchive", true);
										dependencyMap.put("dependencyType", "");										
									} 
								}

								// Within one PI board of a solution board, dependencies collapse
								// to one per targetKey. The first entry is kept unless a rule
								// below replaces it.
								if(!consolidatedDependencies.containsKey(targetKey)) {
									consolidatedDependencies.put(targetKey, dependencyMap);
								} else {
									Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
									String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
									String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");
									if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {																														
										// "isArchive" must hold a Boolean when present. The cast
										// fails on null or on any other type.
										boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
										boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
										if (isArchiveNew && !isArchiveExisting) {
											consolidatedDependencies.put(targetKey, existingDependency);
											LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
										} else if (isArchiveExisting && !isArchiveNew) {
											consolidatedDependencies.put(targetKey, dependencyMap);
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
										} else if (!isArchiveNew && !isArchiveExisting) {
											String newOrigin = (String) dependencyMap.get("linkOrigin");
											String oldOrigin = (String) existingDependency.get("linkOrigin");
											if("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, existingDependency);
											} else if("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, dependencyMap);
											}
										}
									} else {
										// A dependency whose sessionBoardId is this PI board's id
										// wins over one from another board.
										if (entry.getKey().equalsIgnoreCase(existingSessionBoardId)) {
											consolidatedDependencies.put(targetKey, existingDependency);
										} else if(entry.getKey().equalsIgnoreCase(newSessionBoardId)) {
											consolidatedDependencies.put(targetKey, dependencyMap);
											LOGGER.debug("Keeping new dependency for targetKey: {} as it belongs to the same solution board", targetKey);
										} else{											
											boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
											boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
											String newOrigin = (String) dependencyMap.get("linkOrigin");
											String oldOrigin = (String) existingDependency.get("linkOrigin");
											// Between a live "kendis" and an "alm" link to the
											// same target, the "kendis" one is kept.
											if("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {								
												consolidatedDependencies.put(targetKey, existingDependency);	
											} else if("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, dependencyMap);	
											} else if (isArchiveNew && !isArchiveExisting) {
												consolidatedDependencies.put(targetKey, dependencyMap);
												LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
											} else if (isArchiveExisting && !isArchiveNew) {
												consolidatedDependencies.put(targetKey, existingDependency);
												LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
											}
										}
									}
								}
							} else {
								String targetItemId = (String) dependencyMap.get("targetItemId");
								if(PropertyValidator.isValid(targetItemId)) {
									// Without a targetKey, dependencies collapse by targetItemId
									// and the first one is kept. Without either key, the original
									// map key is kept.
									if (!consolidatedDependencies.containsKey(targetItemId)) {
										consolidatedDependencies.put(targetItemId, dependencyMap);
									} else {
										LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
									}
								} else {
									consolidatedDependencies.put(dependencyKey, dependencyMap);
								}
							}
						}
						piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);	
					}
				}
			}
		}		
		long solutionBoardWithDependenciesEnd = System.currentTimeMillis();
		LOGGER.debug("Consolidated dependencies for solution boards in {} ms", (solutionBoardWithDependenciesEnd - solutionBoardWithDependenciesStart));

		// A dependency whose sourceKey is the epic key of any key of epicKeyWithSessionIdMap is never
		// put into consolidatedDependencies. It is dropped from the PI board result entirely, not just
		// deduplicated.
		for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) { // for multiple boards also
			Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
			if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
				Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
				Map<String, Object> consolidatedDependencies = new HashMap<String, Object>();
				for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
					String dependencyKey = dependencyEntry.getKey();
					Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
					String targetKey = (String) dependencyMap.get("targetKey");
					String sourceKey = (String) dependencyMap.get("sourceKey");

					if (PropertyValidator.isValid(targetKey)) {
						boolean hasEpic = false;
						for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
							if (PropertyValidator.isValid(sourceKey) && epicEntry.getKey().startsWith(sourceKey + "::")) {
								hasEpic = true;
								break;
							}
						}
						if(hasEpic) {
							continue;
						} else {
							if (!consolidatedDependencies.containsKey(targetKey)) {
								consolidatedDependencies.put(targetKey, dependencyMap);
							} else {
								LOGGER.debug("Removing duplicate dependency for targetKey: {}", targetKey);
								Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
								String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
								String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");

								if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
									boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
									boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
									if(isArchiveNew && !isArchiveExisting) {
										boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
										boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
										if(!isSolutionNew && isSolutionExisting) {
											consolidatedDependencies.put(targetKey, dependencyMap);
										} else {
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only",  targetKey);
										}
										LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive",  targetKey);
									} else if(isArchiveExisting && !isArchiveNew) {
										boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
										boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
										if(!isSolutionNew && isSolutionExisting) {
											consolidatedDependencies.put(targetKey, dependencyMap);
										} else {
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only",  targetKey);
										}
										LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
									} 
								} else {
									boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
									boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
									// A solution-only entry is replaced by a later one that is not
									// solution-only. Otherwise the first entry stays.
									if(!isSolutionNew && isSolutionExisting) {
										consolidatedDependencies.put(targetKey, dependencyMap);
									} else {
										LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only", targetKey);
									}
								}
							}
						}
					} else {
						String targetItemId = (String) dependencyMap.get("targetItemId");
						if(PropertyValidator.isValid(targetItemId)) {
							if (!consolidatedDependencies.containsKey(targetItemId)) {
								consolidatedDependencies.put(targetItemId, dependencyMap);
							} else {
								LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
							}
						} else {
							consolidatedDependencies.put(dependencyKey, dependencyMap);
						}
					}
				}
				piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
			}
		}

		// The wrapper is always filled but added to the response only when solution boards exist.
		solutionBoardWithPiBoardMap.put("solutionBoardWithDependenciesMap", solutionBoardWithDependenciesMap);

		// Merge dependencies for the same PI board
		LOGGER.debug("Merging dependencies for the same PI board");
		long mergeStart = System.currentTimeMillis();		
		LOGGER.debug("Consolidated dependencies for PI boards and solution boards in time {} ms", (mergeStart - solutionBoardWithDependenciesEnd));
		// Merging and sorting work on the PI board map only; the solution board map is returned as
		// built above.
		Map<String, Object> mergedBoardWithDependenciesMap = mergeDependenciesForSamePiBoard(boardWithDependenciesMap);
		long mergeEnd = System.currentTimeMillis();
		LOGGER.debug("Merging completed in {} ms", (mergeEnd - mergeStart));

		// Sort dependencies by creation date inside each PI board
		LOGGER.debug("Sorting board with dependencies by creation date");
		long sortStart = System.currentTimeMillis();
		Map<String, Object> sortedBoardWithDependenciesMap = sortBoardWithDependenciesByCreationDate(mergedBoardWithDependenciesMap);
		long sortEnd = System.currentTimeMillis();
		LOGGER.debug("Sorting completed in {} ms", (sortEnd - sortStart));
		if(PropertyValidator.isValid(solutionBoards)) {
			response.put("solutionBoardWithPiBoardMap", solutionBoardWithPiBoardMap);
		}
		response.put("boardWithDependenciesMap", sortedBoardWithDependenciesMap);

		long totalTime = System.currentTimeMillis() - startTime;
		LOGGER.debug("Successfully completed fetchDependencies for TFS ID: {} in {} ms", tfsId, totalTime);
		return response;
	}

      /**
   * Returns null when the data is not valid or has no "url" key.
   */
  private String extractTfsUrl(Map<String, Object> workItemData) throws Exception {
    if (PropertyValidator.isValid(workItemData) && workItemData.containsKey("url")) {
      // A "url" key present with a null value yields the string "null", not null.
      String tfsUrl = String.valueOf(workItemData.get("url"));
      LOGGER.debug("Extracted TFS URL: {}", tfsUrl);
      return tfsUrl;
    }
    return null;
  }

      private List<Item> fetchItemsForWorkItem(String tfsId, String tenant, Set<String> teamContainerIds,
      String tfsUrl, Set<String> sessionBoardIds) throws Exception {
    LOGGER.debug("Fetching items for TFS ID: {} in tenant: {}", tfsId, tenant);

    // Build query criteria
    BasicDBObject where = new BasicDBObject();
    where.append("tfsId", tfsId);

    // Without a valid tenant, the query does not restrict on tenant at all.
    if (PropertyValidator.isValid(tenant)) {
      where.append("tenant", tenant);
    }

    // tfsURL narrows the match only when supplied, so the same tfsId can match items from several
    // servers otherwise.
    if (PropertyValidator.isValid(tfsUrl)) {
      where.append("tfsURL", tfsUrl);
    }

    // Build aggregation pipeline
    List<DBObject> pipe = buildItemAggregationPipeline(where);

    // Execute aggregation and map to Item objects manually
    List<Item> items = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

    LOGGER.debug("Found {} items for TFS ID: {} with eager loaded relationships", items.size(), tfsId);
    return items;
  }

      /**
   * Returns distinct board ids, skipping boards whose id is not valid.
   */
  private Set<String> collectSessionBoardIds(List<Item> items) throws Exception {
    Set<String> sessionBoardIds = new HashSet<>();
    for (Item item : items) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sessionBoard : item.getSessionBoards()) {
          if (PropertyValidator.isValid(sessionBoard.getId())) {
            sessionBoardIds.add(sessionBoard.getId());
          }
        }
      }
    }
    LOGGER.debug("Collected {} session board IDs", sessionBoardIds.size());
    return sessionBoardIds;
  }

      private List<SessionBoard> fetchActiveSessionBoards(Set<String> sessionBoardIds, String tenant, boolean shouldFilter) throws Exception {
    // An empty set returns at once, so no aggregation runs.
    if (sessionBoardIds.isEmpty()) {
      LOGGER.debug("No session board IDs to fetch");
      return Collections.emptyList();
    }

    LOGGER.debug("Fetching {} session boards with eager loading", sessionBoardIds.size());

    // Build aggregation pipeline for eager loading of session boards
    List<DBObject> sessionBoardPipe = new ArrayList<>();

    // Match session boards by IDs
    List<ObjectId> sessionBoardObjectIds = sessionBoardIds.stream()
        .filter(PropertyValidator::isValid)
        .filter(ObjectId::isValid)
        .map(ObjectId::new)
        .collect(Collectors.toList());

    BasicDBObject sessionBoardWhere = new BasicDBObject();
    // Ids that are not valid ObjectId hex were dropped above. If none survive, $in gets an empty
    // list and nothing matches.
    sessionBoardWhere.append("_id", new BasicDBObject("$in", sessionBoardObjectIds));
    // tenant is appended even when null. A null tenant matches only documents whose tenant is null
    // or missing.
    sessionBoardWhere.append("tenant", tenant);
    sessionBoardPipe.add(new BasicDBObject("$match", sessionBoardWhere));

    // Lookup session
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'session','localField':'session.$id','foreignField':'_id','as':'session'}")));
    // preserveNullAndEmptyArrays keeps boards whose session reference resolves to nothing. They
    // come through without a session instead of being removed.
    sessionBoardPipe.add(BasicDBObject.parse("{'$unwind':{'path':'$session','preserveNullAndEmptyArrays':true}}"));

    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'tFSAlmConfigurations','localField':'session.tfsAlmConfigurations.$id','foreignField':'_id','as':'session_tfsAlmConfigurations'}")));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$unwind':{'path':'$session_tfsAlmConfigurations','preserveNullAndEmptyArrays':true}}"));
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'almAccount','localField':'session_tfsAlmConfigurations.almAccount.$id','foreignField':'_id','as':'session_tfsAlmConfigurations_almAccount'}")));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$unwind':{'path':'$session_tfsAlmConfigurations_almAccount','preserveNullAndEmptyArrays':true}}"));
    // This $addFields must run before the one below. It nests the looked-up account into the tfs
    // configuration first, so that the configuration copied into session already carries
    // almAccount. In the other order the copy would be taken without the account.
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$addFields':{'session_tfsAlmConfigurations.almAccount':'$session_tfsAlmConfigurations_almAccount'}}"));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$addFields':{'session.tfsAlmConfigurations':'$session_tfsAlmConfigurations'}}"));

    // This lookup is left un-unwound, so session_almConfigurations stays an array and is mapped as
    // a list later.
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'almConfigurations','localField':'session.almConfigurations.$id','foreignField':'_id','as':'session_almConfigurations'}")));

    // Lookup state
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'state','localField':'state.$id','foreignField':'_id','as':'state'}")));
    sessionBoardPipe.add(BasicDBObject.parse("{'$unwind':{'path':'$state','preserveNullAndEmptyArrays':true}}"));

      // Project only required fields including tfsAlmConfigurations
      BasicDBObject sessionBoardProject = new BasicDBObject();
      // session_tfsAlmConfigurations and its account are not projected, because both were already
      // folded into session by the $addFields stages.
      sessionBoardProject.append("_id", 1);
      sessionBoardProject.append("session", 1);
      sessionBoardProject.append("session_almConfigurations", 1);
      sessionBoardProject.append("state", 1);
      sessionBoardProject.append("creationDate", 1);
      sessionBoardProject.append("createdOn", 1);
      sessionBoardPipe.add(new BasicDBObject("$project", sessionBoardProject));

    // Execute aggregation and map the results to session boards
    List<SessionBoard> sessionBoards = executeSessionBoardAggregation(sessionBoardPipe);

    // With shouldFilter false, every matched board is returned, including closed or inactive ones.
    if (shouldFilter) {
      List<SessionBoard> activeSessionBoards = sessionBoards.stream()
          .filter(sessionBoard -> {
            if (PropertyValidator.isValid(sessionBoard.getSession())) {
              Session session = sessionBoard.getSession();
              // A board counts as active only if all of these hold: its session has rowStatus 0,
              // the session's activeSessionBoard equals this board's id, a state was joined, and
              // that state's doneNarrative is not "Closed" in any letter case.
              return PropertyValidator.isValid(session.getRowStatus()) && session.getRowStatus() == 0
                  && PropertyValidator.isValid(session.getActiveSessionBoard())
                  && sessionBoard.getId().equals(session.getActiveSessionBoard())
                  && PropertyValidator.isValid(sessionBoard.getState())
                  && !"Closed".equalsIgnoreCase(sessionBoard.getState().getDoneNarrative());
            }
            return false;
          })
          .collect(Collectors.toList());

      LOGGER.debug("Found {} active session boards with eager loaded relationships", activeSessionBoards.size());
      return activeSessionBoards;
    } else {
      return sessionBoards;
    }
  }

      private List<SessionBoard> executeSessionBoardAggregation(List<DBObject> pipe) {
    DBCollection collection = mongoTemplate.getCollection("sessionBoard");
    AggregationOptions ao =
        AggregationOptions.builder()
            .allowDiskUse(Boolean.TRUE)
            .build();
    // allowDiskUse lets the chained $lookup stages spill to disk rather than fail when they exceed
    // the per-stage memory limit.
    Cursor cursor = collection.aggregate(pipe, ao);

    List<SessionBoard> sessionBoards = new ArrayList<>();
    while (cursor.hasNext()) {
      DBObject dbObject = cursor.next();
      SessionBoard sessionBoard = new SessionBoard();

      // Map _id
      Object idObj = dbObject.get("_id");
      if (idObj != null) {
        sessionBoard.setId(String.valueOf(idObj));
      }

      // Map creationDate
      Object creationDateObj = dbObject.get("creationDate");
      // Dates are taken only when stored as BSON dates. Other types leave the field unset.
      if (creationDateObj instanceof java.util.Date) {
        sessionBoard.setCreationDate((java.util.Date) creationDateObj);
      }

      // Map createdOn
      Object createdOnObj = dbObject.get("createdOn");
      if (createdOnObj instanceof java.util.Date) {
        sessionBoard.setCreatedOn((java.util.Date) createdOnObj);
      }

      // Map session
      Object sessionObj = dbObject.get("session");
      if (sessionObj instanceof DBObject) {
        DBObject sessionDbObj = (DBObject) sessionObj;
        Session session = new Session();


        // Map _id
        Object sessionId = sessionDbObj.get("_id");
        if (sessionId != null) {
          session.setId(String.valueOf(sessionId));
        }

        // Map title
        Object sessionTitle = sessionDbObj.get("title");
        if (sessionTitle != null) {
          session.setTitle(String.valueOf(sessionTitle));
        }

        // Map rowStatus
        Object rowStatus = sessionDbObj.get("rowStatus");
        // rowStatus is taken only when stored as an Integer. A Long or Double value leaves it
        // unset, so the active-board filter drops that board.
        if (rowStatus instanceof Integer) {
          session.setRowStatus((Integer) rowStatus);
        }

        // Map activeSessionBoard
        Object activeSessionBoard = sessionDbObj.get("activeSessionBoard");
        if (activeSessionBoard != null) {
          // String.valueOf renders an ObjectId as its hex string, the same form the board id gets.
          // The equality check in the active filter works whether activeSessionBoard is stored as
          // a string or as an ObjectId.
          session.setActiveSessionBoard(String.valueOf(activeSessionBoard));
        }

        // Map tfsAlmConfigurations
        Object tfsAlmConfigurationsObj = sessionDbObj.get("tfsAlmConfigurations");
        if (tfsAlmConfigurationsObj instanceof DBObject) {
          DBObject tfsAlmConfigDbObj = (DBObject) tfsAlmConfigurationsObj;
          TFSAlmConfigurations tfsAlmConfigurations = new TFSAlmConfigurations();

          // Map almAccount
          Object almAccountObj = tfsAlmConfigDbObj.get("almAccount");
          if (almAccountObj instanceof DBObject) {
            DBObject almAccountDbObj = (DBObject) almAccountObj;
            AlmAccount almAccount = new AlmAccount();

            Object almAccountId = almAccountDbObj.get("_id");
            if (almAccountId != null) {
              almAccount.setId(String.valueOf(almAccountId));
            }

            tfsAlmConfigurations.setAlmAccount(almAccount);
          }

          session.setTfsAlmConfigurations(tfsAlmConfigurations);
        }

        sessionBoard.setSession(session);
      }

      // Map state
      Object stateObj = dbObject.get("state");
      if (stateObj instanceof DBObject) {
        DBObject stateDbObj = (DBObject) stateObj;
        State state = new State();

        Object stateId = stateDbObj.get("_id");
        if (stateId != null) {
          state.setId(String.valueOf(stateId));
        }

        Object stateTitle = stateDbObj.get("title");
        if (stateTitle != null) {
          state.setTitle(String.valueOf(stateTitle));
        }

        Object doneNarrative = stateDbObj.get("doneNarrative");
        if (doneNarrative != null) {
          state.setDoneNarrative(String.valueOf(doneNarrative));
        }

        sessionBoard.setState(state);
      }

      // Map session almConfigurations from joined list
      if (sessionBoard.getSession() != null) {
        Object almConfigsObj = dbObject.get("session_almConfigurations");
        if (almConfigsObj instanceof java.util.List<?>) {
          java.util.List<?> almConfigsList = (java.util.List<?>) almConfigsObj;
          java.util.List<AlmConfigurations> mappedConfigs = new java.util.ArrayList<>();
          for (Object cfgObj : almConfigsList) {
            if (cfgObj instanceof DBObject) {
              DBObject cfgDbObj = (DBObject) cfgObj;
              AlmConfigurations almConfig = new AlmConfigurations();

              Object cfgId = cfgDbObj.get("_id");
              if (cfgId != null) {
                almConfig.setId(String.valueOf(cfgId));
              }

              Object cfgName = cfgDbObj.get("name");
              if (cfgName != null) {
                almConfig.setName(String.valueOf(cfgName));
              }

              Object cfgType = cfgDbObj.get("type");
              if (cfgType != null) {
                almConfig.setType(String.valueOf(cfgType));
              }

              // Map nested almAccount (supports DBRef or DBObject)
              Object almAccountInCfg = cfgDbObj.get("almAccount");
              // almAccount inside a configuration was never looked up, so it is normally a raw
              // DBRef. An embedded document is also accepted, and only its _id is kept.
              if (almAccountInCfg instanceof DBRef) {
                DBRef ref = (DBRef) almAccountInCfg;
                if (ref.getId() != null) {
                  AlmAccount almAccount = new AlmAccount();
                  almAccount.setId(String.valueOf(ref.getId()));
                  almConfig.setAlmAccount(almAccount);
                }
              } else if (almAccountInCfg instanceof DBObject) {
                DBObject almAccountDbObj = (DBObject) almAccountInCfg;
                Object aaId = almAccountDbObj.get("_id");
                if (aaId != null) {
                  AlmAccount almAccount = new AlmAccount();
                  almAccount.setId(String.valueOf(aaId));
                  almConfig.setAlmAccount(almAccount);
                }
              }

              mappedConfigs.add(almConfig);
            }
          }
          // When nothing maps, almConfigurations is left unset rather than set to an empty list.
          if (!mappedConfigs.isEmpty()) {
            sessionBoard.getSession().setAlmConfigurations(mappedConfigs);
          }
        }
      }

      sessionBoards.add(sessionBoard);
    }

    cursor.close();
    return sessionBoards;
  }

      /**
   * An item survives if at least one of its boards is in the active set. Items with null
   * sessionBoards are dropped. The comparison uses string ids.
   */
  private List<Item> filterActiveItems(List<Item> items, Set<String> activeSessionBoardIds) throws Exception {
    List<Item> activeItems = items.stream()
        .filter(item -> item.getSessionBoards() != null && item.getSessionBoards().stream()
            .anyMatch(board -> activeSessionBoardIds.contains(board.getId())))
        .collect(Collectors.toList());

    LOGGER.debug("Filtered to {} active items", activeItems.size());
    return activeItems;
  }

      private Map<BoardKey, Map<String, Object>> buildBoardWithItemMap(List<Item> activeItems,
      Map<String, Date> itemWithDatesMap, Map<String, SessionBoard> sessionBoardMap) throws Exception {
    Map<BoardKey, Map<String, Object>> boardWithItemMap = new HashMap<>();

    for (Item item : activeItems) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sbLite : item.getSessionBoards()) {
          // Fetch the full fledged session board from the map using sessionBoardId
          SessionBoard sessionBoard = sbLite;
          // Ids missing from sessionBoardMap, for example boards dropped by the active filter,
          // fall back to the lite board embedded in the item.
          if (PropertyValidator.isValid(sbLite.getId()) && sessionBoardMap != null) {
            SessionBoard cached = sessionBoardMap.get(sbLite.getId());
            if (PropertyValidator.isValid(cached)) {
              sessionBoard = cached;
            }
          }

          // Create composite key: solutionBoardId + sessionBoardId
          String solutionBoardId = item.getSolutionBoard() != null ? item.getSolutionBoard().getId() : null;
          // solutionBoardId may be null. Grouping by containsKey depends on how BoardKey defines
          // equality.
          BoardKey boardKey = new BoardKey(solutionBoardId, sessionBoard.getId(), sessionBoard);

          Map<String, Object> itemMap = buildItemMap(item);
          // Every board reaching this line, cached or lite, must have a session, because
          // getSession() is dereferenced without a check.
          itemMap.put("boardSessionId", sessionBoard.getSession().getId());

          // Check if boardKey already exists
          if (!boardWithItemMap.containsKey(boardKey)) {
            // Put the item with itemMap after calling buildItemMap()
            boardWithItemMap.put(boardKey, itemMap);
          } else {
            // boardKey already exists, check if item and item's teamContainer exists and if our existing record doesn't have then we will override
            Map<String, Object> existingItemMap = boardWithItemMap.get(boardKey);
            Item existingItem = (Item) existingItemMap.get("item");
            // The first item stored for a key is replaced only by a later item that has team
            // containers when the stored one has none. The result is the first item with team
            // containers, or the first item if none has any.
            if (PropertyValidator.isValid(item.getTeamContainers()) && !PropertyValidator.isValid(existingItem.getTeamContainers())) {
              // Override with current itemMap
              boardWithItemMap.put(boardKey, itemMap);
            }
          }
        }
      }

      // Keep track of items with target dates for easy lookup
      if (PropertyValidator.isValid(item.getTeamContainers())) {
        for (TeamContainer teamContainer : item.getTeamContainers()) {
          if (PropertyValidator.isValid(teamContainer.getContainer())) {
            Container container = teamContainer.getContainer();
            // For an item with several team containers, the last one with a container wins. Its
            // end date may be null. The map belongs to the caller and is filled in place for every
            // active item, whatever its boards.
            itemWithDatesMap.put(item.getId(), container.getEndDate());
          }
        }
      }
    }

    LOGGER.debug("Built board with item map for {} boards", boardWithItemMap.size());
    // Log all composite keys for debugging
    for (BoardKey key : boardWithItemMap.keySet()) {
      LOGGER.debug("Composite key: {} -> SolutionBoard: {}, SessionBoard: {}",
          key.toString(), key.getSolutionBoardId(), key.getSessionBoardId());
    }
    return boardWithItemMap;
  }

      private Map<BoardKey, Map<String, Object>> buildJiraBoardWithItemMap(List<Item> activeItems,
      Map<String, Date> itemWithDatesMap, Map<String, SessionBoard> sessionBoardMap) throws Exception {
    Map<BoardKey, Map<String, Object>> boardWithItemMap = new HashMap<>();

    for (Item item : activeItems) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sbLite : item.getSessionBoards()) {
          // Fetch the full fledged session board from the map using sessionBoardId
          SessionBoard sessionBoard = sbLite;
          if (PropertyValidator.isValid(sbLite.getId()) && sessionBoardMap != null) {
            SessionBoard cached = sessionBoardMap.get(sbLite.getId());
            if (PropertyValidator.isValid(cached)) {
              sessionBoard = cached;
            }
          }

          // Create composite key: solutionBoardId + sessionBoardId
          String solutionBoardId = item.getSolutionBoard() != null ? item.getSolutionBoard().getId() : null;
          BoardKey boardKey = new BoardKey(solutionBoardId, sessionBoard.getId(), sessionBoard);

          Map<String, Object> itemMap = buildJiraItemMap(item);
          itemMap.put("boardSessionId", sessionBoard.getSession().getId());

          // Check if boardKey already exists
          if (!boardWithItemMap.containsKey(boardKey)) {
            // Put the item with itemMap after calling buildJiraItemMap()
            boardWithItemMap.put(boardKey, itemMap);
          } else {
            // boardKey already exists, check if item and item's teamContainer exists and if our existing record doesn't have then we will override
            Map<String, Object> existingItemMap = boardWithItemMap.get(boardKey);
            Item existingItem = (Item) existingItemMap.get("item");
            if (PropertyValidator.isValid(item.getTeamContainers()) && !PropertyValidator.isValid(existingItem.getTeamContainers())) {
              // Override with current itemMap
              boardWithItemMap.put(boardKey, itemMap);
            }
          }
        }
      }

      // Keep track of items with target dates for easy lookup
      if (PropertyValidator.isValid(item.getTeamContainers())) {
        for (TeamContainer teamContainer : item.getTeamContainers()) {
          if (PropertyValidator.isValid(teamContainer.getContainer())) {
            Container container = teamContainer.getContainer();
            itemWithDatesMap.put(item.getId(), container.getEndDate());
          }
        }
      }
    }

    LOGGER.debug("Built board with item map for {} boards", boardWithItemMap.size());
    // Log all composite keys for debugging
    for (BoardKey key : boardWithItemMap.keySet()) {
      LOGGER.debug("Composite key: {} -> SolutionBoard: {}, SessionBoard: {}",
          key.toString(), key.getSolutionBoardId(), key.getSessionBoardId());
    }
    return boardWithItemMap;
  }

      private Map<String, Object> buildItemMap(Item item) throws Exception {
    Map<String, Object> itemMap = new HashMap<>();
    itemMap.put("key", item.getTfsId());
    itemMap.put("sourceSummary", item.getTitle());
    itemMap.put("targetDate", item.getEndDate());
    itemMap.put("sourceIcon", item.getTfsItemTypeIcon());
    itemMap.put("sourceTfsUrl", item.getTfsURL());
    if (PropertyValidator.isValid(item.getStatus())) {
      itemMap.put("sourceStatus", item.getStatus().getTitle());
      itemMap.put("sourceStatusCategory", item.getStatus().getCategory());
    }
    itemMap.put("item", item);
    return itemMap;
  }

      private Map<String, Object> buildJiraItemMap(Item item) throws Exception {
    Map<String, Object> itemMap = new HashMap<>();
    // The Jira map keys on jiraKey where the TFS map uses tfsId. The other fields share the same
    // names so both feed one consumer.
    itemMap.put("key", item.getJiraKey());
    itemMap.put("sourceSummary", item.getTitle());
    itemMap.put("targetDate", item.getEndDate());
    // Use the issue type icon as the source icon
    if (PropertyValidator.isValid(item.getJiraFieldByKey()) && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
      Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
      if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
        itemMap.put("sourceIcon", issueType.get("iconUrl"));
      }
    }
    // Build key URL from jiraFields.issuetype.self until "/rest" + jiraKey when jiraURL is null in item
    if (PropertyValidator.isValid(item.getJiraURL())) {
      itemMap.put("sourceTfsUrl", item.getJiraURL());
    } else if (PropertyValidator.isValid(item.getJiraFieldByKey()) && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
      Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
      if (PropertyValidator.isValid(issueType.get("self"))) {
        String issueTypeUrl = (String) issueType.get("self");
        // This cuts at the first "/rest" in the issue-type self link. For example,
        // "host/jira/rest/api/2/issuetype/3" with key ABC-1 gives "host/jira/browse/ABC-1".
        // Without "/rest", the whole self value is kept before "/browse/".
        int index = issueTypeUrl.indexOf("/rest");
        String jiraURL = (index >= 0) ? issueTypeUrl.substring(0, index) : issueTypeUrl;
        jiraURL = jiraURL + "/browse/" + item.getJiraKey();
        itemMap.put("sourceTfsUrl", jiraURL);
      }
    }

    if (PropertyValidator.isValid(item.getStatus())) {
      itemMap.put("sourceStatus", item.getStatus().getTitle());
      itemMap.put("sourceStatusCategory", item.getStatus().getCategory());
    }
    itemMap.put("item", item);
    return itemMap;
  }

    private Map<String, Object> findBoardDataBySessionBoardId(Map<String, Object> boardWithDependenciesMap,
                                                            String sessionBoardId,
                                                            String solutionBoardId) {
        // Boards are looked up as "solutionBoardId::sessionBoardId". A null solution board id
        // becomes the text "null" in this key, so only the fallback below can then find the board.
        String compositeKey = solutionBoardId + "::" + sessionBoardId;
        LOGGER.debug("Looking for board data with composite key: {}", compositeKey);
        @SuppressWarnings("unchecked")
        Map<String, Object> boardData = (Map<String, Object>) boardWithDependenciesMap.get(compositeKey);
        if (boardData != null) {
            LOGGER.debug("Found board data with exact composite key match");
            return boardData;
        }

        // Fall back to any key ending with the session board id
        LOGGER.debug("Exact match not found, searching for session board ID: {}", sessionBoardId);
        // If several solution boards carry the same session board id, the first matching entry in
        // the map's iteration order is returned. With a HashMap that order is not defined, so the
        // board chosen may differ between runs.
        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            String key = entry.getKey();
            // The "::" separator keeps id "12" from matching a key that ends in "::112".
            if (key.endsWith("::" + sessionBoardId)) {
                LOGGER.debug("Found board data with fallback match using key: {}", key);
                @SuppressWarnings("unchecked")
                Map<String, Object> fallbackBoardData = (Map<String, Object>) entry.getValue();
                return fallbackBoardData;
            }
        }

        LOGGER.debug("No board data found for session board ID: {} and solution board ID: {}", 
                sessionBoardId, solutionBoardId);
        // Callers get null when both the exact and the suffix lookup miss.
        return null;
    }

    private Map<String, Object> buildBoardWithDependenciesMap(
            Map<BoardKey, Map<String, Object>> boardWithItemMap,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependentItemIds,
            Set<String> containerIds,
            Map<TfsItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Set<String> sessionBoardIds,
            Map<String, Object> almDependenciesMap,
            Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building board with dependencies map for {} board keys", boardWithItemMap.size());
        // Timings only feed the debug log below.
        long startTime = System.currentTimeMillis();

        // Entries are keyed by boardKey.toString(). Two board keys with the same string form
        // overwrite each other, and the last one processed wins.
        Map<String, Object> boardWithDependenciesMap = new HashMap<>();

        for (Map.Entry<BoardKey, Map<String, Object>> entry : boardWithItemMap.entrySet()) {
            BoardKey boardKey = entry.getKey();
            SessionBoard sessionBoard = boardKey.getSessionBoard();
            Map<String, Object> itemMap = entry.getValue();
            // Each entry must hold an "item", or getTfsId() below throws. The entry maps are
            // changed in place further down, which removes "item". A second run over the same
            // boardWithItemMap therefore fails here.
            Item item = (Item) itemMap.get("item");

            LOGGER.debug("Processing board key: {} for item: {}", boardKey.toString(), item.getTfsId());
            Map<String, Object> dependenciesMap = buildDependenciesForItem(
                    item,
                    sessionBoard,
                    itemWithDatesMap,
                    dependentItemIds,
                    containerIds,
                    missingItems,
                    tenant,
                    itemLinkMap,
                    itemJiraDependencyMap,
                    teamContainerMap,
                    sessionBoardMap,
                    teamContainerIds,
                    boardWithLinkTypesMap,
                    sessionBoardIds,
                    almDependenciesMap,
                    conversationMap
            );

            // Dependencies are built from the item before it is removed. The output map carries
            // dependencies and board details instead of the entity.
            itemMap.put("dependencies", dependenciesMap);
            itemMap.remove("item");

            // The board must have a session. A null session throws here.
            itemMap.put("boardTitle", sessionBoard.getSession().getTitle());
            itemMap.put("boardCreationDate", sessionBoard.getCreationDate());
            itemMap.put("boardCreatedOn", sessionBoard.getCreatedOn());

            boardWithDependenciesMap.put(boardKey.toString(), itemMap);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built board with dependencies map for {} boards in {} ms", 
                boardWithDependenciesMap.size(), (endTime - startTime));

        return boardWithDependenciesMap;
    }

    private Map<String, Object> buildDependenciesForItem(
            Item item,
            SessionBoard sessionBoard,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependencyItems,
            Set<String> containerIds,
            Map<TfsItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Set<String> sessionBoardIds,
            Map<String, Object> almDependenciesMap,
            Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building dependencies for item: {} on session board: {}", item.getTfsId(), sessionBoard.getId());
        long startTime = System.currentTimeMillis();

        Map<String, Object> itemDependenciesMap = new HashMap<>();

        // One set is shared by both passes. The Kendis pass runs first, so the ALM pass receives
        // the TFS keys it collected. Swapping the two calls changes what the ALM pass is given.
        Set<String> linkedTfsKeys = new HashSet<>();

        // Both passes write into the same itemDependenciesMap for this item.
        processKendisDependencies(
                item,
                itemDependenciesMap,
                dependencyItems,
                sessionBoard,
                linkedTfsKeys,
                containerIds,
                itemLinkMap,
                itemJiraDependencyMap,
                teamContainerMap,
                sessionBoardMap,
                tenant,
                teamContainerIds,
                boardWithLinkTypesMap,
                conversationMap
        );

        processAlmDependencies(
                item,
                sessionBoard,
                itemDependenciesMap,
                dependencyItems,
                linkedTfsKeys,
                missingItems,
                tenant,
                itemJiraDependencyMap,
                teamContainerMap,
                sessionBoardMap,
                teamContainerIds,
                containerIds,
                boardWithLinkTypesMap,
                sessionBoardIds,
                almDependenciesMap,
                conversationMap
        );

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built dependencies for item: {} in {} ms, found {} dependencies", 
                item.getTfsId(), (endTime - startTime), itemDependenciesMap.size());
        return itemDependenciesMap;
    }

    /**
     * Builds Kendis dependency entries for a work item, from its own links and from the links that point at it.
     */
    private void processKendisDependencies(Item currentItem, Map<String, Object> kendisDependencies,
            Set<String> kendisDependenciesChildren, SessionBoard mySb, Set<String> kendisDependenciesDirect,
            Set<String> itemTeamContainerIds, Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> itemTeamContainerMap,
            Map<String, SessionBoard> sessionBoardMap, String tenant, Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypes, Map<String, Conversation> conversationMap) throws Exception {
        // Results go only into the passed-in collections: kendisDependencies, the children,
        // direct, container id sets and conversationMap. mySb and its session must be non-null,
        // because their ids and title are read directly.
        LOGGER.debug("Processing Kendis dependencies for item: {}", currentItem.getTfsId());
        long startTime = System.currentTimeMillis();
        Set<String> processedKendisDependencyIds = new HashSet<>();
        if (PropertyValidator.isValid(currentItem.getItemLinks())) {
            for (ItemLink itemLink : currentItem.getItemLinks()) {
                // Only the entry from itemLinkMap is read for link fields. A link on the item with
                // no entry in the map is skipped.
                ItemLink actualLink = itemLinkMap.get(itemLink.getId());
                if (actualLink == null) {
                    LOGGER.debug("ItemLink not found in map for ID: {}", itemLink.getId());
                    continue;
                }
                if (PropertyValidator.isValid(actualLink.getType())) {
                    Map<String, Object> depObj = new HashMap<>();
                    // When there is no responsible user or reporter, their keys are left out of
                    // the entry rather than set to null.
                    if (PropertyValidator.isValid(actualLink.getResponsible())) {
                        User responsibleuser = actualLink.getResponsible();
                        LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsibleuser.getUserName(),
                                actualLink.getId());
                        depObj.put("responsibleUserId", responsibleuser.getId());
                        depObj.put("responsibleUserName", responsibleuser.getUserName());
                        depObj.put("responsibleFullName", responsibleuser.getFullName());
                        depObj.put("responsibleImage", responsibleuser.getPicturePath());
                    }
                    if (PropertyValidator.isValid(actualLink.getReporter())) {
                        User reporterUser = actualLink.getReporter();
                        LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporterUser.getUserName(),
                                actualLink.getId());
                        depObj.put("reporterUserId", reporterUser.getId());
                        depObj.put("reporterUserName", reporterUser.getUserName());
                        depObj.put("reporterFullName", reporterUser.getFullName());
                        depObj.put("reporterImage", reporterUser.getPicturePath());
                    }
                    depObj.put("customId", actualLink.getCustomId());
                    // This pass runs before conversations are fetched below, so its comments rely
                    // only on what conversationMap already holds on entry.
                    addCommentsToDependency(depObj, actualLink.getConversations(), conversationMap);
                    depObj.put("type", actualLink.getType());
                    depObj.put("targetKey", actualLink.getTargetTfsId());
                    // Both sets are filled before the target and source item checks, so a link
                    // dropped by those checks is still counted as processed and its target key as
                    // direct. The closing log therefore counts first-pass links, including dropped
                    // ones.
                    kendisDependenciesDirect.add(actualLink.getTargetTfsId());
                    processedKendisDependencyIds.add(actualLink.getId());
                    depObj.put("sourceTeamContainerId", actualLink.getSourceTeamContainerId());
                    if (PropertyValidator.isValid(actualLink.getSourceTeamContainerId())) {
                        teamContainerIds.add(actualLink.getSourceTeamContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getTargetTeamContainerId())) {
                        teamContainerIds.add(actualLink.getTargetTeamContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getTargetTeamContainerId())) {
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    depObj.put("targetTeamContainerId", actualLink.getTargetTeamContainerId());
                    depObj.put("sourceContainerId", actualLink.getSourceContainerId());
                    depObj.put("targetContainerId", actualLink.getTargetContainerId());

                    if (PropertyValidator.isValid(actualLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(actualLink.getSourceContainerId());
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    depObj.put("sessionBoardId", actualLink.getSessionBoardId());
                    depObj.put("sourceSessionId", actualLink.getSourceSessionId());
                    depObj.put("targetSessionId", actualLink.getTargetSessionId());
                    depObj.put("sourceKey", currentItem.getTfsId());
                    depObj.put("description", actualLink.getDescription());
                    depObj.put("sourceBoardTitle", mySb.getSession().getTitle());

                    if (PropertyValidator.isValid(actualLink.getWfStatus())) {
                        depObj.put("dependencyStatus", actualLink.getWfStatus().getTitle());
                        depObj.put("dependencyStatusCategory", actualLink.getWfStatus().getCategory());
                    }
                    depObj.put("richDescription", actualLink.getRichDescription());
                    depObj.put("dueDate", actualLink.getDueDate());
                    depObj.put("dependencyId", actualLink.getId());
                    depObj.put("solutionId", actualLink.getSolutionId());
                    depObj.put("raisedOn", actualLink.getRaisedOn());
                    depObj.put("linkOrigin", "kendis");
                    // Target id preference is user story, then feature, then item. A link with no
                    // target or no source id is skipped and never added to the map.
                    if (PropertyValidator.isValid(actualLink.getTargetUserStoryId())) {
                        depObj.put("targetItemId", actualLink.getTargetUserStoryId());
                    } else if (PropertyValidator.isValid(actualLink.getTargetFeatureId())) {
                        depObj.put("targetItemId", actualLink.getTargetFeatureId());
                    } else if (PropertyValidator.isValid(actualLink.getTargetItemId())) {
                        depObj.put("targetItemId", actualLink.getTargetItemId());
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", actualLink.getId());
                        continue;
                    }
                    if (PropertyValidator.isValid(actualLink.getSourceUserStoryId())) {
                        depObj.put("sourceItemId", actualLink.getSourceUserStoryId());
                    } else if (PropertyValidator.isValid(actualLink.getSourceFeatureId())) {
                        depObj.put("sourceItemId", actualLink.getSourceFeatureId());
                    } else if (PropertyValidator.isValid(actualLink.getSourceItemId())) {
                        depObj.put("sourceItemId", actualLink.getSourceItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", actualLink.getId());
                        continue;
                    }
                    if (PropertyValidator.isValid(depObj.get("targetItemId"))) {
                        kendisDependenciesChildren.add(depObj.get("targetItemId").toString());
                        kendisDependenciesChildren.add(currentItem.getId());
                        // Entries are keyed by target item id, so a later link to the same target
                        // replaces an earlier one. The map holds depObj itself, so keys added
                        // below still appear in the stored entry.
                        kendisDependencies.put(depObj.get("targetItemId").toString(), depObj);
                        if (PropertyValidator.isValid(currentItem.getSolutionBoard())) {
                            depObj.put("isSolutionOnly", true);
                        }
                        String sourceType = actualLink.getType();
                        // boardWithLinkTypes maps a link type to a map with "name" and an optional
                        // "attributes" map. A non-map value would fail this cast.
                        Map<String, Object> solutionLinkObj = (Map<String, Object>) boardWithLinkTypes
                                .get(sourceType);
                        if (PropertyValidator.isValid(solutionLinkObj)) {
                            String linkTitle = (String) solutionLinkObj.get("name");
                            Map<String, Object> linkAttributes = solutionLinkObj.get("attributes") != null
                                    ? (Map<String, Object>) solutionLinkObj.get("attributes")
                                    : null;
                            if (PropertyValidator.isValid(linkAttributes)) {
                                // isForward true gives a "reverse" arrow. False or absent gives
                                // "forward". No arrow is set here when there are no attributes.
                                Boolean isForwardIsRevLink = (Boolean) linkAttributes.get("isForward");
                                if (PropertyValidator.isValid(isForwardIsRevLink) && isForwardIsRevLink) {
                                    depObj.put("arrowDirection", "reverse");
                                } else {
                                    depObj.put("arrowDirection", "forward");
                                }
                            }
                            // The board's name for the link type replaces the raw type stored
                            // above.
                            if (PropertyValidator.isValid(linkTitle)) {
                                depObj.put("type", linkTitle);
                            }
                        }
                        // An empty type keeps the toString calls below from failing on a missing
                        // title.
                        if (!PropertyValidator.isValid(depObj.get("type"))) {
                            depObj.put("type", "");
                        }
                        // If the board gave no direction, the arrow is chosen from the title.
                        // These five titles are drawn in reverse.
                        if (!PropertyValidator.isValid(depObj.get("arrowDirection"))) {
                            String linkType = depObj.get("type").toString();
                            if ("Successor".equalsIgnoreCase(linkType) || "Depends on".equalsIgnoreCase(linkType)
                                    || "Is Blocking".equalsIgnoreCase(linkType) || "Produces For".equalsIgnoreCase(linkType)
                                    || "Associated By".equalsIgnoreCase(linkType)) {
                                depObj.put("arrowDirection", "reverse");
                            } else {
                                depObj.put("arrowDirection", "forward");
                            }
                        }

                        // These six titles, ignoring case, are Kendis link types. Every other
                        // title is treated as an ALM link.
                        if ("Depends On".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Dependent on".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Associated With".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Associated By".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Is Blocking".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Blocked By".equalsIgnoreCase(depObj.get("type").toString())) {
                            depObj.put("linkType", "kendis");
                        } else {
                            depObj.put("linkType", "alm");
                        }
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", actualLink.getId());
                    }
                }
            }
        }
        // Each link returned here is treated as pointing at the current item. Its source and
        // target fields are swapped when building the entry.
        List<ItemLink> filteredItemLinks = fetchTargetItemLinksWithAggregation(currentItem.getId(), tenant);
        if (PropertyValidator.isValid(filteredItemLinks)) {
            // Conversation ids are collected from all incoming links first, so they can be fetched
            // in one call instead of once per link.
            Set<String> allConversationIds = new HashSet<>();
            for (ItemLink link : filteredItemLinks) {
                if (PropertyValidator.isValid(link.getConversations())) {
                    for (Conversation conv : link.getConversations()) {
                        if (PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getId())) {
                            allConversationIds.add(conv.getId());
                        }
                    }
                }
            }
            if (!allConversationIds.isEmpty()) {
                Map<String, Conversation> fetchedConversations = fetchConversationsByIds(allConversationIds);
                // The fetched conversations are merged into the caller's conversationMap, so they
                // stay available after this method returns.
                conversationMap.putAll(fetchedConversations);
                Set<String> allUserIds = new HashSet<>();
                for (ItemLink link : filteredItemLinks) {
                    if (PropertyValidator.isValid(link.getConversations())) {
                        List<Conversation> updatedConvList = new ArrayList<>();
                        for (Conversation conv : link.getConversations()) {
                            // A conversation found in the map replaces the stub on the link. One
                            // without an id, or not found, is kept as it was. The list is rebuilt
                            // in order, so no comments are lost.
                            Conversation fullConv = PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getId())
                                    ? conversationMap.get(conv.getId())
                                    : null;
                            if (PropertyValidator.isValid(fullConv)) {
                                if (PropertyValidator.isValid(fullConv.getUser())
                                        && PropertyValidator.isValid(fullConv.getUser().getId())) {
                                    allUserIds.add(fullConv.getUser().getId());
                                }
                                updatedConvList.add(fullConv);
                            } else {
                                if (PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getUser())
                                        && PropertyValidator.isValid(conv.getUser().getId())) {
                                    allUserIds.add(conv.getUser().getId());
                                }
                                updatedConvList.add(conv);
                            }
                        }
                        // This changes the returned ItemLink objects in place, so
                        // addCommentsToDependency below sees the full conversations.
                        link.setConversations(updatedConvList);
                    }
                }
            }
            for (ItemLink itemLink : filteredItemLinks) {
                if (PropertyValidator.isValid(itemLink.getType())) {
                    // An incoming link is dropped when its id was already handled as an outgoing
                    // link of this item and its source key is already a direct target. Without
                    // this check a link returned by both passes would be built twice, and the
                    // second entry would replace the first in kendisDependencies.
                    if (processedKendisDependencyIds.contains(itemLink.getId())
                            && kendisDependenciesDirect.contains(itemLink.getSourceTfsId())) {
                        continue;
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetFeatureId()) && 
                            !itemLink.getTargetFeatureId().equals(currentItem.getId())
                            && PropertyValidator.isValid(itemLink.getTargetUserStoryId())
                            && !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetItemId()) && 
                            !itemLink.getTargetItemId().equals(currentItem.getId())
                            && PropertyValidator.isValid(itemLink.getTargetUserStoryId())
                            && !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    // Any link whose target user story is another item is skipped, even if its
                    // target feature or item id matches the current item.
                    if (PropertyValidator.isValid(itemLink.getTargetUserStoryId()) && 
                            !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    // On a non-solution board, a link that has a session board id is kept only if
                    // it belongs to this board or targets this board's session. Links without a
                    // session board id always pass, and solution boards apply no board filter.
                    if (!PropertyValidator.isValid(currentItem.getSolutionBoard())
                            && PropertyValidator.isValid(itemLink.getSessionBoardId())
                            && (!mySb.getId().equalsIgnoreCase(itemLink.getSessionBoardId())
                                    && !mySb.getSession().getId().equalsIgnoreCase(itemLink.getTargetSessionId()))) {
                        continue;
                    }
                    Map<String, Object> dependenciesObj = new HashMap<>();
                    addCommentsToDependency(dependenciesObj, itemLink.getConversations(), conversationMap);
                    if (PropertyValidator.isValid(itemLink.getResponsible())) {
                        User responsibleuser = itemLink.getResponsible();
                        LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsibleuser.getUserName(),
                                itemLink.getId());
                        dependenciesObj.put("responsibleUserId", responsibleuser.getId());
                        dependenciesObj.put("responsibleUserName", responsibleuser.getUserName());
                        dependenciesObj.put("responsibleFullName", responsibleuser.getFullName());
                        dependenciesObj.put("responsibleImage", responsibleuser.getPicturePath());
                    }
                    if (PropertyValidator.isValid(itemLink.getReporter())) {
                        User reporterUser = itemLink.getReporter();
                        LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporterUser.getUserName(),
                                itemLink.getId());
                        dependenciesObj.put("reporterUserId", reporterUser.getId());
                        dependenciesObj.put("reporterUserName", reporterUser.getUserName());
                        dependenciesObj.put("reporterFullName", reporterUser.getFullName());
                        dependenciesObj.put("reporterImage", reporterUser.getPicturePath());
                    }
                    dependenciesObj.put("customId", itemLink.getCustomId());
                    // This marks the entry as built from a link that points at the current item.
                    dependenciesObj.put("reverseLink", true);
                    dependenciesObj.put("type", itemLink.getType());
                    dependenciesObj.put("linkOrigin", "kendis");
                    dependenciesObj.put("sourceBoardTitle", mySb.getSession().getTitle());
                    // Source and target fields are swapped so the entry reads from the current
                    // item's side. For a link A→B where B is the current item, targetKey is A's
                    // key and sourceKey is the current item's key.
                    dependenciesObj.put("targetKey", itemLink.getSourceTfsId());
                    dependenciesObj.put("sourceTeamContainerId", itemLink.getTargetTeamContainerId());
                    dependenciesObj.put("targetTeamContainerId", itemLink.getSourceTeamContainerId());

                    if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
                        teamContainerIds.add(itemLink.getSourceTeamContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
                        teamContainerIds.add(itemLink.getTargetTeamContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }

                    // This is added before the source and target item checks below, so a link
                    // dropped there still marks its source key as direct. A later incoming link in
                    // this loop can then be skipped by the check above.
                    kendisDependenciesDirect.add(itemLink.getSourceTfsId());
                    if (PropertyValidator.isValid(currentItem.getSolutionBoard())) {
                        dependenciesObj.put("isSolutionOnly", true);
                    }
                    dependenciesObj.put("targetContainerId", itemLink.getSourceContainerId());
                    dependenciesObj.put("sourceContainerId", itemLink.getTargetContainerId());
                    if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(itemLink.getSourceContainerId());
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }
                    dependenciesObj.put("sessionBoardId", itemLink.getSessionBoardId());
                    dependenciesObj.put("targetSessionId", itemLink.getSourceSessionId());
                    dependenciesObj.put("sourceSessionId", itemLink.getTargetSessionId());
                    dependenciesObj.put("sourceKey", currentItem.getTfsId());
                    dependenciesObj.put("description", itemLink.getDescription());
                    dependenciesObj.put("raisedOn", itemLink.getRaisedOn());
                    if (PropertyValidator.isValid(itemLink.getWfStatus())) {
                        dependenciesObj.put("dependencyStatus", itemLink.getWfStatus().getTitle());
                        dependenciesObj.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
                    }
                    dependenciesObj.put("richDescription", itemLink.getRichDescription());
                    dependenciesObj.put("dueDate", itemLink.getDueDate());
                    dependenciesObj.put("dependencyId", itemLink.getId());
                    dependenciesObj.put("solutionId", itemLink.getSolutionId());
                    String sourceType = itemLink.getType();
                    // sourceItemId comes from the link's target, preferring user story, then
                    // feature, then item. A link with none of these is skipped.
                    if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetUserStoryId());
                    } else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetFeatureId());
                    } else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
                        continue;
                    }

                    // targetItemId comes from the link's source, with the same order of
                    // preference.
                    if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceUserStoryId());
                    } else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceFeatureId());
                    } else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
                        continue;
                    }

                    if (PropertyValidator.isValid(dependenciesObj.get("targetItemId"))) {
                        kendisDependenciesChildren.add(dependenciesObj.get("targetItemId").toString());
                        kendisDependenciesChildren.add(currentItem.getId());
                        // This uses the same map as the outgoing pass and is keyed by the other
                        // item's id. An incoming link to an item that already has an entry
                        // replaces that entry.
                        kendisDependencies.put(dependenciesObj.get("targetItemId").toString(), dependenciesObj);
                        // Look up the opposite direction of the link type, since this link points at the item
                        if (sourceType.endsWith("-Forward")) {
                            sourceType = sourceType.substring(0, sourceType.length() - "-Forward".length()) + "-Reverse";
                        } else if (sourceType.endsWith("-Reverse")) {
                            sourceType = sourceType.substring(0, sourceType.length() - "-Reverse".length()) + "-Forward";
                        }
                        Map<String, Object> solutionLinkObj = (Map<String, Object>) boardWithLinkTypes.get(sourceType);
                        if (PropertyValidator.isValid(solutionLinkObj)) {
                            String linkTitle = (String) solutionLinkObj.get("name");
                            Map<String, Object> linkAttributes = solutionLinkObj.get("attributes") != null
                                    ? (Map<String, Object>) solutionLinkObj.get("attributes")
                                    : null;
                            if (PropertyValidator.isValid(linkAttributes)) {
                                Boolean isForwardIsRevLink = (Boolean) linkAttributes.get("isForward");
                                // For incoming links the default is "reverse", unlike the outgoing
                                // pass, which defaults to "forward". Only the titles "Consumes
                                // From" and "Predecessor" get a forward arrow when isForward is
                                // false or absent.
                                if (PropertyValidator.isValid(isForwardIsRevLink) && isForwardIsRevLink) {
                                    dependenciesObj.put("arrowDirection", "reverse");
                                } else if ("Consumes From".equalsIgnoreCase(linkTitle)
                                        || "Predecessor".equalsIgnoreCase(linkTitle)) {
                                    dependenciesObj.put("arrowDirection", "forward");
                                } else {
                                    dependenciesObj.put("arrowDirection", "reverse");
                                }
                            }
                            if (PropertyValidator.isValid(linkTitle)) {
                                dependenciesObj.put("type", linkTitle);
                            }
                        }
                        // The fallback uses the link's own type, not the flipped one. It splits on
                        // "-" and uses the first part as the lookup key. For example, "10-OUT"
                        // gives key "10" and direction "OUT". A type with no "-" gives no key and
                        // falls through to reverseKendisDependencyType.
                        if (solutionLinkObj == null) {
                            String type = itemLink.getType();
                            String[] splitData = type.split("-");
                            String key = null;
                            if (splitData.length > 1) {
                                key = splitData[0];
                            }
                            if (PropertyValidator.isValid(key)) {
                                solutionLinkObj = (Map<String, Object>) boardWithLinkTypes.get(key);
                            }
                            if (solutionLinkObj != null) {
                                String id = (String) solutionLinkObj.get("id");
                                // The fallback entry is used only if its "id" matches the key,
                                // ignoring case. "OUT" takes the inward title with a forward
                                // arrow. Any other suffix, such as "IN" or "Forward", takes the
                                // outward title with a reverse arrow. Parts after the second are
                                // ignored.
                                if (null != key && null != id && id.equalsIgnoreCase(key)) {
                                    if (splitData.length > 1) {
                                        String value = splitData[1];
                                        if (value.equalsIgnoreCase("OUT")) {
                                            String inward = (String) solutionLinkObj.get("inward");
                                            dependenciesObj.put("type", inward);
                                            dependenciesObj.put("arrowDirection", "forward");
                                        } else {
                                            String outward = (String) solutionLinkObj.get("outward");
                                            dependenciesObj.put("type", outward);
                                            dependenciesObj.put("arrowDirection", "reverse");
                                        }
                                    } else {
                                        dependenciesObj.put("type", solutionLinkObj.get("inward"));
                                    }
                                }
                            } else {
                                // Both flags are set before the call, so
                                // reverseKendisDependencyType sees them. skipTypeCheck also stops
                                // the incoming-title renaming below from being applied.
                                dependenciesObj.put("skipTypeCheck", true);
                                dependenciesObj.put("shouldReverse", true);
                                reverseKendisDependencyType(dependenciesObj);
                            }
                        }
                        // An empty type keeps the toString calls below from failing on a missing
                        // title.
                        if (!PropertyValidator.isValid(dependenciesObj.get("type"))) {
                            dependenciesObj.put("type", "");
                        }
                        // Incoming links show the title from the current item's side. "Associated
                        // By" becomes "Associated with", "Blocked By" becomes "is Blocking", and
                        // "Depends on" becomes "Dependent on".
                        if (!PropertyValidator.isValid(dependenciesObj.get("skipTypeCheck"))) {
                            if ("Associated By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "Associated with");
                            } else if ("Blocked By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "is Blocking");
                            } else if ("Depends on".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "Dependent on");
                            }
                        }
                        // The same six titles as in the outgoing pass mark a Kendis link, checked
                        // after renaming.
                        if ("Depends On".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Dependent on".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Associated With".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Associated By".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Is Blocking".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Blocked By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                            dependenciesObj.put("linkType", "kendis");
                        } else {
                            dependenciesObj.put("linkType", "alm");
                        }
                        
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed Kendis dependencies for item: {} in {} ms, found {} dependencies",
                currentItem.getTfsId(), (endTime - startTime), processedKendisDependencyIds.size());
    }

    /**
     * Replaces the "type" label with its counterpart, ignoring case. For example "blocked by"
     * becomes "is Blocking" and "is Blocking" becomes "Blocked By". Unknown labels are left as
     * they are. "type" must be present.
     */
    private void reverseKendisDependencyType(Map<String, Object> dependencyMap) {

        if ("Associated By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Associated with");
        } else if ("Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "is Blocking");
        } else if ("Depends on".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Dependent on");
        } else if ("Associated with".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Associated By");
        } else if ("is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Blocked By");
        } else if ("Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString())) {
            dependencyMap.put("type", "Depends on");
        }
    }

    /**
     * Adds comments to the dependency map if they exist
     *
     * @param dependencyMap   The dependency map to update
     * @param conversations   List of conversations/comments
     * @param conversationMap Map of conversation IDs to Conversation objects
     */
    private void addCommentsToDependency(Map<String, Object> dependencyMap, List<Conversation> conversations,
                                         Map<String, Conversation> conversationMap) throws Exception {
        // Does nothing when there are no conversations. Otherwise "comments" gets one map per
        // conversation. A map may be empty if the conversation itself is invalid.
        if (PropertyValidator.isValid(conversations)) {
            List<Map<String, Object>> commentsList = conversations.stream().map(conversationRef -> {
                // Use the conversation from the map if available, otherwise use the reference
                Conversation comment = conversationRef;
                if (PropertyValidator.isValid(comment) && PropertyValidator.isValid(comment.getId())) {
                    // The loaded Conversation is preferred, so text and user come from the full
                    // record rather than the reference.
                    comment = conversationMap.getOrDefault(comment.getId(), comment);
                }

                Map<String, Object> commentMap = new HashMap<>();
                if (PropertyValidator.isValid(comment)) {
                    if (PropertyValidator.isValid(comment)) {
                        if (PropertyValidator.isValid(comment.getText())) {
                            // Strip markup and email addresses, keep only the plain text
                            String input = comment.getText();

                            // Remove "~~[~" and "~]" markers
                            String cleaned = input.replaceAll("~~\\[~|~\\]", "");

                            // Remove "[-" and "-]" markers
                            cleaned = cleaned.replaceAll("\\[-|\\-\\]", "");

                            // Remove all &nbsp;
                            cleaned = cleaned.replaceAll("&nbsp;", "");

                            // Remove all email addresses
                            cleaned = cleaned.replaceAll("\\b[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,6}\\b", "");

                            // Remove extra whitespace
                            cleaned = cleaned.replaceAll("\\s+", " ").trim();

                            // Markers, &nbsp; and email addresses are removed first, and runs of
                            // whitespace are collapsed last so the gaps left behind shrink to one
                            // space. For example "See ~~[~Ann~] [-v2-] &nbsp; ok" becomes "See Ann
                            // v2 ok".
                            commentMap.put("comment", cleaned);
                        }
                        if (PropertyValidator.isValid(comment.getUser())) {
                            User user = comment.getUser();

                            if (PropertyValidator.isValid(user.getFullName())) {
                                commentMap.put("createdBy", user.getFullName());
                            }
                            if (PropertyValidator.isValid(user.getId())) {
                                commentMap.put("userId", user.getId());
                            }
                            if (PropertyValidator.isValid(user.getUserName())) {
                                commentMap.put("userEmail", user.getUserName());
                            }
                            if (PropertyValidator.isValid(user.getPicturePath())) {
                                commentMap.put("userImage", user.getPicturePath());
                            }
                        }
                        // These two keys are always set, even when the value is null.
                        commentMap.put("createdAt", comment.getCreatedOn());
                        commentMap.put("id", comment.getId());
                    }
                }
                return commentMap;
            }).collect(Collectors.toList());

            dependencyMap.put("comments", commentsList);
        }
    }

    /**
     * Processes ALM dependencies for an item
     */
    private void processAlmDependencies(Item item, SessionBoard sessionBoard, Map<String, Object> itemDependenciesMap,
                                        Set<String> dependencyItems, Set<String> linkedTfsKeys, Map<TfsItemKey, Object> missingItemsMap, String tenant,
                                        Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> teamContainerMap,
                                        Map<String, SessionBoard> sessionBoardMap, Set<String> teamContainerIds, Set<String> containerIds,
                                        Map<String, Object> boardWithLinkTypesMap, Set<String> sessionBoardIds,
                                        Map<String, Object> almDependenciesMap, Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Processing ALM dependencies for item: {}", item.getTfsId());
        long startTime = System.currentTimeMillis();


        // Process Jira dependencies
        if (!PropertyValidator.isValid(item.getJiraDependencies())) {
            LOGGER.debug("No Jira dependencies found for item: {}", item.getTfsId());
            return;
        }

        Map<String, Map<String, Object>> missingItemIdsDependencies = new HashMap<>();
        Map<String, Map<String, Object>> missingTFSURLsDependencies = new HashMap<>();

        for (ItemJiraDependency jiraDependencyRef : item.getJiraDependencies()) {
            // Get the full ItemJiraDependency object from the map
            ItemJiraDependency jiraDependency = itemJiraDependencyMap.get(jiraDependencyRef.getId());
            if (jiraDependency == null) {
                LOGGER.debug("ItemJiraDependency not found in map for ID: {}", jiraDependencyRef.getId());
                continue;
            }

            // Check if direction is set
            if (PropertyValidator.isValid(jiraDependencyRef.getDirection())) {
                // The direction on the item's reference overrides the one on the shared object.
                jiraDependency.setDirection(jiraDependencyRef.getDirection());
            }

            if (PropertyValidator.isValid(jiraDependency) && PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {

                // Swap direction when this item is the link's target
                if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // When the loaded item is the link's target, flip the link so it reads from
                    // this item's side. These changes land on the shared object from
                    // itemJiraDependencyMap, so any later reader of the same entry sees the
                    // swapped fields.
                    if (jiraDependency.getTargetTFSItem().getUrl().equalsIgnoreCase(item.getTfsURL())) {

                        // Swap source and Target
                        TFSIssue source = jiraDependency.getSourceTFSItem();
                        TFSIssue target = jiraDependency.getTargetTFSItem();

                        String linkType = jiraDependency.getTfsLinkType();

                        // Flips the direction suffix only. "System.LinkTypes.Dependency-Forward"
                        // becomes "System.LinkTypes.Dependency-Reverse", and the reverse way too.
                        // Any other type, such as "System.LinkTypes.Related", is kept as it is.
                        if (linkType.endsWith("-Forward")) {
                            linkType = linkType.substring(0, linkType.length() - "-Forward".length()) + "-Reverse";
                        } else if (linkType.endsWith("-Reverse")) {
                            linkType = linkType.substring(0, linkType.length() - "-Reverse".length()) + "-Forward";
                        }

                        jiraDependency.setTfsLinkType(linkType);
                        jiraDependency.setTargetTFSItem(source);
                        jiraDependency.setSourceTFSItem(target);
                        // The old source item id must be read here, before setSourceItemId
                        // overwrites it with this item's id.
                        jiraDependency.setTargetItemId(jiraDependency.getSourceItemId());
                        jiraDependency.setSourceItemId(item.getId());

                        // After a swap, the link is tied to the first session board of this item.
                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            jiraDependency.setSessionBoardId(sessionBoardId);
                        }
                    }
                }

                // Check for duplicate if targetTfsItem is available for ALM dependencies
                if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // The duplicate scan runs only for target TFS ids listed in linkedTfsKeys. An
                    // existing entry matches when its targetKey or sourceKey equals that id.
                    if (linkedTfsKeys.contains(jiraDependency.getTargetTFSItem().getTfsId())) {
                        boolean isDuplicate = false;
                        for (Object dependency : itemDependenciesMap.values()) {
                            Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                            if (jiraDependency.getTargetTFSItem().getTfsId().equals(dependencyMap.get("targetKey")) || jiraDependency.getTargetTFSItem().getTfsId().equals(dependencyMap.get("sourceKey"))) {
                                if (PropertyValidator.isValid(dependencyMap.get("type"))) {
                                    // A Dependency-Forward/Reverse link is skipped when a
                                    // Predecessor or Successor entry already covers the same TFS
                                    // id. A Related link is skipped when a Related entry does. Any
                                    // other pairing is still added.
                                    if ((dependencyMap.get("type").toString().equalsIgnoreCase("Predecessor") || dependencyMap.get("type").toString().equalsIgnoreCase("Successor")) && ("System.LinkTypes.Dependency-Forward".equalsIgnoreCase(jiraDependency.getTfsLinkType()) || "System.LinkTypes.Dependency-Reverse".equalsIgnoreCase(jiraDependency.getTfsLinkType()))) {
                                        // Skip this alm dependency as duplicate exists
                                        LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                                        isDuplicate = true;
                                        break;
                                    } else if (("System.LinkTypes.Related".equalsIgnoreCase(jiraDependency.getTfsLinkType()) && dependencyMap.get("type").toString().equalsIgnoreCase("Related"))) {
                                        // Skip this alm dependency as duplicate exists
                                        LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                                        isDuplicate = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isDuplicate) {
                            continue;
                        }
                    }
                }

                // Create dependency map
                Map<String, Object> dependencyMap = buildAlmDependencyMap(jiraDependency, item, sessionBoard, linkedTfsKeys,
                        teamContainerIds, containerIds, boardWithLinkTypesMap);


                // Add comments to dependency map if they exist
                addCommentsToDependency(dependencyMap, jiraDependency.getConversations(), conversationMap);

                // Process dependency based on available data
                if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {
                    // We have the dependent item ID, add directly
                    if (itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                        // A dependency for the same target item is already present
                        boolean shouldAdd = false;
                        // The target item already has an entry. The ALM link is still added when
                        // its session board id equals the current board.
                        if (PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
                            if (sessionBoard.getId().equalsIgnoreCase(jiraDependency.getSessionBoardId())) {
                                // ALM dependency belongs to this board, add it
                                shouldAdd = true;
                            }
                        }
                        // Otherwise it is added if the new entry and any existing entry differ in
                        // being "Related". Every entry in the map is compared, not just the one
                        // for this target.
                        if (!shouldAdd) {
                            // Otherwise add only if one side is Related and the other is not
                            for (Object dependency : itemDependenciesMap.values()) {
                                Map<String, Object> fetchedDependencyMap = (Map<String, Object>) dependency;
                                String fetchedDependencyMapType = String.valueOf(fetchedDependencyMap.get("type"));
                                String newDependencyMapType = String.valueOf(dependencyMap.get("type"));

                                boolean isFetchedDepRelated = "Related".equalsIgnoreCase(fetchedDependencyMapType);
                                boolean isFetchedDepDep = !isFetchedDepRelated;
                                boolean isDepRelated = "Related".equalsIgnoreCase(newDependencyMapType);
                                boolean isDepDep = !isDepRelated;

                                if ((isFetchedDepRelated && isDepDep) || (isDepRelated && isFetchedDepDep)) {
                                    // Only when either of them is related, we can substitute the fetched one with new data
                                    shouldAdd = true;
                                    break;
                                }
                            }
                        }

                        if (shouldAdd) {
                            if (PropertyValidator.isValid(jiraDependency.getTargetItemId()))
                                dependencyItems.add(jiraDependency.getTargetItemId());
                            // Stored under the target TFS id, not the item id. The entry already
                            // held under targetItemId stays next to it.
                            itemDependenciesMap.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                        } else {
                            // Put any discarded dependency to a map for later perusal
                            almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                        }
                    } else {
                        itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                    }
                    // Both ends are recorded whether the link was added or set aside.
                    dependencyItems.add(jiraDependency.getSourceItemId());
                    dependencyItems.add(jiraDependency.getTargetItemId());
                } else if (PropertyValidator.isValid(jiraDependency.getTargetTFSItem())) {
                    // We have the target TFS item, add to missingItemsMap for later lookup
                    // Create a unique key using the dependency ID and TFS key
                    // This allows multiple dependencies with the same targetKey
                    LOGGER.debug("Missing item Id against tfsId: {}", jiraDependency.getTargetTFSItem().getTfsId());
                    // These two maps are keyed by TFS id and by URL, so a second link to the same
                    // target replaces the first. missingItemsMap keeps both, because its key also
                    // holds the dependency id.
                    missingItemIdsDependencies.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                    missingTFSURLsDependencies.put(jiraDependency.getTargetTFSItem().getUrl(), dependencyMap);
                    // The dependency id was copied by buildAlmDependencyMap and must be non-null
                    // here.
                    String dependencyId = dependencyMap.get("dependencyId").toString();

                    TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, jiraDependency.getTargetTFSItem().getTfsId());
                    // Placeholder entry under the TFS id until the real item is resolved below.
                    itemDependenciesMap.put(jiraDependency.getTargetTFSItem().getTfsId(), dependencyMap);
                    missingItemsMap.put(tfsItemKey, dependencyMap);
                }
            }
        }

        // All unresolved targets are looked up in one tenant-scoped query by URL. The results are
        // then matched back by TFS id.
        if (!missingItemIdsDependencies.isEmpty()) {
            // For missing itemIds but valid target TFS items, look the items up by their TFS URLs
            Set<String> missingTfsUrls = missingTFSURLsDependencies.keySet();
            Set<String> missingTfsKeys = missingItemIdsDependencies.keySet();
            BasicDBObject where = new BasicDBObject();
            where.append("tfsURL", new BasicDBObject("$in", missingTfsUrls));
            where.append("tenant", tenant);
            List<DBObject> pipe = buildItemAggregationPipeline(where);
            List<Item> allDependentItems = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(allDependentItems)) {
                // Only keep items with session boards
                List<Item> dependentItems = allDependentItems.stream().filter(dependentItem -> PropertyValidator.isValid(dependentItem.getSessionBoards()) && !dependentItem.getSessionBoards().isEmpty()).collect(Collectors.toList());
                LOGGER.debug("Found : {} items whose item ids were missing but dependency was present", dependentItems.size());
                Set<String> foundTfsKeys = new HashSet<>();
                // Process dependent items
                for (Item dependentItem : dependentItems) {
                    Map<String, Object> missingItemMap = missingItemIdsDependencies.get(dependentItem.getTfsId());
                    if (PropertyValidator.isValid(missingItemMap)) {
                        // Check whether a dependency for the same item is already present
                        if (itemDependenciesMap.containsKey(dependentItem.getId())) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) itemDependenciesMap.get(dependentItem.getId());
                            String fetchedDependencyMapType = String.valueOf(fetchedDependencyMap.get("type"));
                            String newDependencyMapType = String.valueOf(missingItemMap.get("type"));

                            boolean isFetchedDepRelated = "Related".equalsIgnoreCase(fetchedDependencyMapType);
                            boolean isFetchedDepDep = !isFetchedDepRelated;
                            boolean isDepRelated = "Related".equalsIgnoreCase(newDependencyMapType);
                            boolean isDepDep = !isDepRelated;

                            if (((isFetchedDepRelated && isDepDep) || (isDepRelated && isFetchedDepDep)) && PropertyValidator.isValid(dependentItem.getId())) {
                                dependencyItems.add(dependentItem.getId());
                            }
                        } else {
                            // Stored under the item id. The placeholder under the TFS id is also
                            // still present.
                            itemDependenciesMap.put(dependentItem.getId(), missingItemMap);
                        }
                        dependencyItems.add(dependentItem.getId());
                    }
                    foundTfsKeys.add(dependentItem.getTfsId());
                }
                // Also put all the dependencies from missingItemIdsDependencies whose items were not found
                for (String missingTfsKey : missingTfsKeys) {
                    if (!foundTfsKeys.contains(missingTfsKey)) {
                        itemDependenciesMap.put(missingTfsKey, missingItemIdsDependencies.get(missingTfsKey));
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed ALM dependencies for item: {} in {} ms", item.getTfsId(), (endTime - startTime));
    }

    /**
     * Builds the dependency map for a single ALM link
     */
    private Map<String, Object> buildAlmDependencyMap(ItemJiraDependency jiraDependency, Item item,
                                                      SessionBoard sessionBoard, Set<String> linkedTfsKeys, Set<String> teamContainerIds,
                                                      Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap) throws Exception {

        long startTime = System.currentTimeMillis();


        // Keys set here are read back by processAlmDependencies ("type", "targetKey", "sourceKey",
        // "dependencyId").
        Map<String, Object> dependencyMap = new HashMap<>();
        TFSIssue targetTfsItem = jiraDependency.getTargetTFSItem();

        if (PropertyValidator.isValid(jiraDependency.getResponsible())) {
            User responsible = jiraDependency.getResponsible();
            LOGGER.debug("Found responsible user: {} against jiraDependency :{} ", responsible.getUserName(), jiraDependency.getId());
            dependencyMap.put("responsibleUserId", responsible.getId());
            dependencyMap.put("responsibleUserName", responsible.getUserName());
            dependencyMap.put("responsibleFullName", responsible.getFullName());
            dependencyMap.put("responsibleImage", responsible.getPicturePath());
        }
        if (PropertyValidator.isValid(jiraDependency.getReporter())) {
            User reporter = jiraDependency.getReporter();
            LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(), jiraDependency.getId());
            dependencyMap.put("reporterUserId", reporter.getId());
            dependencyMap.put("reporterUserName", reporter.getUserName());
            dependencyMap.put("reporterFullName", reporter.getFullName());
            dependencyMap.put("reporterImage", reporter.getPicturePath());
        }
        // Show which data source has this link
        if (PropertyValidator.isValid(sessionBoard.getSession())) {
            Session session = sessionBoard.getSession();
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
                TFSAlmConfigurations tfsAlmConfigurations = session.getTfsAlmConfigurations();
                if (PropertyValidator.isValid(tfsAlmConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = tfsAlmConfigurations.getAlmAccount();
                    if (PropertyValidator.isValid(almAccount.getId())) {
                        dependencyMap.put("almAccount", almAccount);
                    }
                }
            }
        }

        // After any swap, targetKey is the other side and sourceKey is always the item being
        // processed.
        dependencyMap.put("targetKey", targetTfsItem.getTfsId());
        dependencyMap.put("sourceKey", item.getTfsId());
        dependencyMap.put("linkType", "alm");
        dependencyMap.put("linkOrigin", "alm");
        dependencyMap.put("sourceItemId", jiraDependency.getSourceItemId());
        dependencyMap.put("targetItemId", jiraDependency.getTargetItemId());
        dependencyMap.put("sessionBoardId", jiraDependency.getSessionBoardId());
        dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());
        dependencyMap.put("description", jiraDependency.getDescription());
        dependencyMap.put("solutionId", jiraDependency.getSolutionId());
        dependencyMap.put("raisedOn", jiraDependency.getRaisedOn());
        if (PropertyValidator.isValid(jiraDependency.getWfStatus())) {
            dependencyMap.put("dependencyStatus", jiraDependency.getWfStatus().getTitle());
            dependencyMap.put("dependencyStatusCategory", jiraDependency.getWfStatus().getCategory());
        }

        // Set richDescription
        dependencyMap.put("richDescription", jiraDependency.getRichDescription());
        dependencyMap.put("dueDate", jiraDependency.getDueDate());
        // Define dependencyId
        dependencyMap.put("dependencyId", jiraDependency.getId());
        // Set linkType
        dependencyMap.put("linkType", "alm");

        // "reverseLink" is only ever set to true. When the direction is not "reverse" the key is
        // absent.
        if ("reverse".equalsIgnoreCase(jiraDependency.getDirection())) {
            // Add a reverse link boolean
            dependencyMap.put("reverseLink", true);
        }

        String tfsLinkType = jiraDependency.getTfsLinkType();
        // Link-type settings are keyed by the TFS link type. "name" becomes the dependency type.
        // An "isForward" of true gives arrowDirection "reverse", and any other value gives
        // "forward".
        Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap.get(tfsLinkType);
        if (PropertyValidator.isValid(attribute)) {

            String name = (String) attribute.get("name");
            Map<String, Object> attributes = (attribute.get("attributes") != null) ? (Map<String, Object>) attribute.get("attributes") : null;

            if (PropertyValidator.isValid(attributes)) {
                Boolean isForward = (Boolean) attributes.get("isForward");
                if (PropertyValidator.isValid(isForward) && isForward) {
                    dependencyMap.put("arrowDirection", "reverse");
                } else {
                    dependencyMap.put("arrowDirection", "forward");
                }
            }
            if (PropertyValidator.isValid(name)) {
                dependencyMap.put("type", name);
            }
        }
        // With no resolved name, type becomes "" and arrowDirection is forced to "forward". So
        // "type" is never null in the returned map.
        if (!PropertyValidator.isValid(dependencyMap.get("type"))) {
            dependencyMap.put("type", "");
            dependencyMap.put("arrowDirection", "forward");
        }
        // Marked solution-only when the item is on a solution board and either has no session
        // board id or carries a solution id. Otherwise the key is absent.
        if (PropertyValidator.isValid(item.getSolutionBoard()) && !PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
            // Solution board item without a session board id
            dependencyMap.put("isSolutionOnly", true);
        } else if (PropertyValidator.isValid(item.getSolutionBoard()) && PropertyValidator.isValid(jiraDependency.getSolutionId())) {
            // Solution board item with a solution id
            dependencyMap.put("isSolutionOnly", true);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built alm dependency map for dependency: {} in {} ms", jiraDependency.getId(), (endTime - startTime));

        return dependencyMap;
    }

    /**
     * Writes target and source fields into dependencyMap in place. Target defaults come from the
     * dependent item, and the link type then adds team and iteration. determineDependencyType runs
     * last, so it sees every key set here.
     */
    private void enrichDependencyMap(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap,
                                     List<Item> items, Map<String, Container> containerMap, Map<String, Container> epicLinkedContainersMap, String tenant, Map<String, TeamContainer> teamContainerMap) throws Exception {

        // Enrich target information from dependent item
        String linkType = (String) dependencyMap.get("linkType");

        // TFS values are written first as defaults. When the item has a Jira key, the Jira key,
        // URL and issue-type icon overwrite them below.
        dependencyMap.put("targetDate", dependentItem.getEndDate());
        dependencyMap.put("targetSummary", dependentItem.getTitle());
        dependencyMap.put("targetKey", dependentItem.getTfsId());
        dependencyMap.put("targetIcon", dependentItem.getTfsItemTypeIcon());
        dependencyMap.put("targetTfsUrl", dependentItem.getTfsURL());

        if (PropertyValidator.isValid(dependentItem.getJiraKey())) {
            dependencyMap.put("targetKey", dependentItem.getJiraKey());

            if (PropertyValidator.isValid(dependentItem.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getJiraURL());
            } else if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) &&
                    PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map<String, Object>) dependentItem.getJiraFieldByKey().get("issuetype");

                if (PropertyValidator.isValid(issueType.get("self"))) {
                    String issueTypeUrl = (String) issueType.get("self");
                    // Keeps everything before the first "/rest" and appends the browse path. For
                    // example, "host/rest/api/2/issuetype/7" with key ABC-12 becomes
                    // "host/browse/ABC-12". Without "/rest" the whole value is kept.
                    int index = issueTypeUrl.indexOf("/rest");
                    String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                    jiraURL += "/browse/" + dependentItem.getJiraKey();
                    dependencyMap.put("targetTfsUrl", jiraURL);
                }
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            }
            // Covers the case where a valid Jira URL skipped the block above. The issue-type icon
            // is applied only if no icon has been set so far.
            if (!PropertyValidator.isValid(dependencyMap.get("targetIcon")) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) &&
                    PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map<String, Object>) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            }
        }
        if (PropertyValidator.isValid(dependentItem.getStatus())) {
            dependencyMap.put("targetStatus", dependentItem.getStatus().getTitle());
            dependencyMap.put("targetStatusCategory", dependentItem.getStatus().getCategory());
        }

        // Enrich target team and container information depending on the link type
        if ("kendis".equalsIgnoreCase(linkType)) {
            enrichKendisDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        } else if ("alm".equalsIgnoreCase(linkType)) {
            enrichAlmDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        }

        // Always remove "almAccount" regardless of the linkType
        dependencyMap.remove("almAccount");

        // The source side is resolved in a fixed precedence: sourceItemId with
        // sourceTeamContainerId, then sourceContainerId found in containerMap, then sourceKey
        // found in epicLinkedContainersMap, then the item's own team containers. The first branch
        // is chosen on the ids alone. If the item or the team container cannot be found, nothing
        // source-side is written and the later branches are not tried.
        if (PropertyValidator.isValid(dependencyMap.get("sourceItemId")) && PropertyValidator.isValid(dependencyMap.get("sourceTeamContainerId"))) {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");

            if (PropertyValidator.isValid(sourceItemId)) {
                // Find the source item from the items collection
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);

                if (PropertyValidator.isValid(item)) {
                    String teamContainerId = (String) dependencyMap.get("sourceTeamContainerId");
                    if (PropertyValidator.isValid(teamContainerId)) {
                        // Get the TeamContainer object from the map
                        TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
                        if (PropertyValidator.isValid(teamContainer)) {
                            if (PropertyValidator.isValid(teamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", teamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", teamContainer.getTeam().getColor());
                            }
                            if (PropertyValidator.isValid(teamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", teamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", teamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", teamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", teamContainer.getContainer().getEndDate());
                            }

                        } else {
                            LOGGER.debug("Could not find teamContainer for item: {}", item.getId());
                        }
                    }
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId")) &&
                containerMap.containsKey(dependencyMap.get("sourceContainerId").toString())) {

            Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());

            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("sourceIteration", container.getLabel());
                dependencyMap.put("sourceContainerSequence", container.getSequence());
                dependencyMap.put("sourceEndDate", container.getEndDate());
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) &&
                epicLinkedContainersMap.containsKey(dependencyMap.get("sourceKey").toString())) {
            Container sourceContainer = epicLinkedContainersMap.get(dependencyMap.get("sourceKey").toString());
            if (PropertyValidator.isValid(sourceContainer)) {
                dependencyMap.put("sourceIteration", sourceContainer.getLabel());
                dependencyMap.put("sourceContainerSequence", sourceContainer.getSequence());
                dependencyMap.put("sourceEndDate", sourceContainer.getEndDate());
            }
        } else {
            LOGGER.debug("Source item ID or team container ID not found in dependency map for dependent item: {}", dependentItem.getId());
            // If source item ID or team container ID is not found, fetch from the item directly
            if(PropertyValidator.isValid(dependencyMap.get("sourceItemId"))) {
                String sourceItemId = (String) dependencyMap.get("sourceItemId");
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getTeamContainers()) && !item.getTeamContainers().isEmpty()) {
                    List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                            .filter(Objects::nonNull)
                            .map(tc -> teamContainerMap.get(tc.getId()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    // Under Comparator.nullsLast a null sequence ranks above every number, so max
                    // returns a team container whose container or sequence is null whenever one
                    // exists. With sequences 3, null and 5 it picks the null one. Among equal
                    // sequences Stream.max keeps the first one met.
                    Optional<TeamContainer> optionalTeamContainer = fetchedTeamContainers.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())));
                    if (optionalTeamContainer.isPresent()) {
                        TeamContainer fetchedTeamContainer = optionalTeamContainer.get();

                        if (PropertyValidator.isValid(fetchedTeamContainer)) {
                            if (PropertyValidator.isValid(fetchedTeamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", fetchedTeamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", fetchedTeamContainer.getTeam().getColor());
                            }
                            if (PropertyValidator.isValid(fetchedTeamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", fetchedTeamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", fetchedTeamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", fetchedTeamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", fetchedTeamContainer.getContainer().getEndDate());
                            }
                        }
                    } else {
                        LOGGER.debug("Could not find team container for dependent item: {}", dependentItem.getId());
                    }
                } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId"))) {
                    Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());
                    if (PropertyValidator.isValid(container)) {
                        dependencyMap.put("sourceIteration", container.getLabel());
                        dependencyMap.put("sourceContainerSequence", container.getSequence());
                        dependencyMap.put("sourceEndDate", container.getEndDate());
                    }
                }
            }
        }

        // Uses the epic-linked container only when the link-type step set no target sequence, so
        // team-container data takes precedence. targetKey is the Jira key when present, otherwise
        // the TFS id.
        if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && !PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            Container targetContainer = epicLinkedContainersMap.get(dependencyMap.get("targetKey").toString());
            if (PropertyValidator.isValid(targetContainer)) {
                dependencyMap.put("targetIteration", targetContainer.getLabel());
                dependencyMap.put("targetContainerSequence", targetContainer.getSequence());
                dependencyMap.put("targetEndDate", targetContainer.getEndDate());
            }
        }

        // Determine dependency type
        determineDependencyType(dependentItem, dependencyMap, itemWithDatesMap, containerMap, tenant);
    }

    /**
     * Same URL derivation as in enrichDependencyMap. The item must have a jiraFieldByKey with an
     * issuetype map, or this throws. Returns null when issuetype has no self.
     */
    private String getJiraUrl(Item item) {
        String jiraURL = null;
        Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
        if (PropertyValidator.isValid(issueType.get("self"))) {
            String issueTypeUrl = (String) issueType.get("self");
            int index = issueTypeUrl.indexOf("/rest");
            jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
            jiraURL += "/browse/" + item.getJiraKey();
        }
        return jiraURL;
    }

    /**
     * targetTeamContainerId wins over targetContainerId. Only the team-container path records the
     * end date in itemWithDatesMap.
     */
    private void enrichKendisDependency(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, Map<String, TeamContainer> teamContainerMap) throws Exception {
        // Enrich target team and container information using targetTeamContainerId from dependency map
        String teamContainerId = (String) dependencyMap.get("targetTeamContainerId");
        if (PropertyValidator.isValid(teamContainerId)) {
            // Get the TeamContainer object from the map
            TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
            if (PropertyValidator.isValid(teamContainer)) {
                if (PropertyValidator.isValid(teamContainer.getTeam())) {
                    dependencyMap.put("targetTeam", teamContainer.getTeam().getLabel());
                    dependencyMap.put("targetTeamColor", teamContainer.getTeam().getColor());
                }
                if (PropertyValidator.isValid(teamContainer.getContainer())) {
                    dependencyMap.put("targetIteration", teamContainer.getContainer().getLabel());
                    dependencyMap.put("targetContainerSequence", teamContainer.getContainer().getSequence());
                    dependencyMap.put("targetContainerId", teamContainer.getContainer().getId());
                    dependencyMap.put("targetEndDate", teamContainer.getContainer().getEndDate());
                    // Records the iteration end date per dependent item id, overwriting any
                    // earlier value for the same item.
                    itemWithDatesMap.put(dependentItem.getId(), teamContainer.getContainer().getEndDate());
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("targetContainerId"))) {
            Container container = containerMap.get(dependencyMap.get("targetContainerId").toString());
            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("targetIteration", container.getLabel());
                dependencyMap.put("targetContainerSequence", container.getSequence());
                dependencyMap.put("targetEndDate", container.getEndDate());
            }
        }
    }

    /**
     * There are three mutually exclusive paths: the dependent item has team containers; otherwise
     * a targetContainerId is present in containerMap; otherwise only a debug log is written.
     */
    private void enrichAlmDependency(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, Map<String, TeamContainer> teamContainerMap) throws Exception {
        if(PropertyValidator.isValid(dependentItem) && PropertyValidator.isValid(dependentItem.getTeamContainers())) {
            String teamContainerId = (String) dependencyMap.get("targetTeamContainerId");
            if (PropertyValidator.isValid(teamContainerId)) {
                TeamContainer teamContainer = PropertyValidator.isValid(teamContainerMap) ? teamContainerMap.get(teamContainerId) : null;
                // The map entry is preferred, and the item's own list is searched only when the id
                // is missing from the map.
                if (!PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(dependentItem.getTeamContainers())) {
                    teamContainer = dependentItem.getTeamContainers().stream()
                            .filter(tc -> teamContainerId.equals(tc.getId()))
                            .findFirst()
                            .orElse(null);
                }
                if (PropertyValidator.isValid(teamContainer)) {

                    if(PropertyValidator.isValid(teamContainer.getTeam())) {
                        dependencyMap.put("targetTeam", teamContainer.getTeam().getLabel());
                        dependencyMap.put("targetTeamColor", teamContainer.getTeam().getColor());
                    }

                    if(PropertyValidator.isValid(teamContainer.getContainer())) {
                        dependencyMap.put("targetIteration", teamContainer.getContainer().getLabel());
                        dependencyMap.put("targetContainerId", teamContainer.getContainer().getId());
                        dependencyMap.put("targetContainerSequence", teamContainer.getContainer().getSequence());
                        dependencyMap.put("targetEndDate", teamContainer.getContainer().getEndDate());
                        itemWithDatesMap.put(dependentItem.getId(), teamContainer.getContainer().getEndDate());
                    }
                }
            } else {
                // No teamContainerId provided; resolve a best-effort target from containers using sequence
                // Prefer the fetched teamContainerMap; fall back to the item's own team containers
                List<TeamContainer> source = new ArrayList<>();
                if (PropertyValidator.isValid(teamContainerMap)) {
                    for (TeamContainer tcRef : dependentItem.getTeamContainers()) {
                        if (PropertyValidator.isValid(tcRef) && PropertyValidator.isValid(tcRef.getId())) {
                            TeamContainer full = teamContainerMap.get(tcRef.getId());
                            if (PropertyValidator.isValid(full)) {
                                source.add(full);
                            }
                        }
                    }
                }
                // When the map yields nothing usable, the item's own team-container references are
                // ranked instead.
                if (!PropertyValidator.isValid(source)) {
                    // Fallback: nothing resolved from the map
                    source = dependentItem.getTeamContainers();
                }
                // The container and the team are picked in separate passes with different filters.
                // The first pass drops team containers without a container, while the second ranks
                // them as a null sequence. With mixed data the team may therefore come from a
                // different team container than the iteration.
                Optional<Container> optionalContainer = source.stream()
                        .map(TeamContainer::getContainer)
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));
                Optional<Team> optionalTeam = source.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> (tc != null && tc.getContainer() != null) ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getTeam);

                if(optionalTeam.isPresent()) {
                    Team team = optionalTeam.get();
                    dependencyMap.put("targetTeam", team.getLabel());
                    dependencyMap.put("targetTeamColor", team.getColor());
                }
                if(optionalContainer.isPresent()) {
                    Container container = optionalContainer.get();
                    itemWithDatesMap.put(dependentItem.getId(), container.getEndDate());
                    dependencyMap.put("targetIteration", container.getLabel());
                    dependencyMap.put("targetContainerSequence", container.getSequence());
                    dependencyMap.put("targetEndDate", container.getEndDate());
                }
            }
        } else if(PropertyValidator.isValid(dependentItem) && PropertyValidator.isValid(dependencyMap.get("targetContainerId"))
                && containerMap.containsKey(dependencyMap.get("targetContainerId").toString())) {
            Container container = containerMap.get(dependencyMap.get("targetContainerId").toString());
            dependencyMap.put("targetIteration", container.getLabel());
            dependencyMap.put("targetContainerSequence", container.getSequence());
            dependencyMap.put("targetEndDate", container.getEndDate());
        } else if(PropertyValidator.isValid(dependentItem)) {
            LOGGER.debug("Could not find teamContainer for dependent item: {}", dependentItem.getId());
        }
    }

    /**
     * Tenant-scoped lookup by id. Only _id, label, sequence and endDate are projected, so every
     * other field of the returned Container is unset. Returns null for an invalid id, no match, or
     * any exception, which is logged.
     */
    private Container refreshContainerFromDatabase(String containerId, String tenant) {
        try {
            if (!PropertyValidator.isValid(containerId)) {
                return null;
            }
            
            // Fetch container directly from MongoDB
            Criteria containerCriteria = Criteria.where("_id").is(containerId).and("tenant").is(tenant);
            Query containerQuery = Query.query(containerCriteria);
            // Only fetch the fields we need
            containerQuery.fields()
                .include("_id")
                .include("label")
                .include("sequence")
                .include("endDate");
                
            return mongoTemplate.findOne(containerQuery, Container.class);
        } catch (Exception e) {
            LOGGER.error("Error refreshing container from database - ID: {}", containerId, e);
            return null;
        }
    }

    /**
     * Never returns null: both entries are "Unknown" when the status or its title is missing. When
     * the title is present, the category is copied as is and may be null.
     */
    private Map<String, String> getSafeStatusInfo(Item item) {
        Map<String, String> statusInfo = new HashMap<>();
        if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
            statusInfo.put("title", item.getStatus().getTitle());
            statusInfo.put("category", item.getStatus().getCategory());
        } else {
            LOGGER.debug("Status is not loaded for item: {}", item.getId());
            statusInfo.put("title", "Unknown");
            statusInfo.put("category", "Unknown");
        }
        return statusInfo;
    }

    /**
     * Returns label, colour, sequence and end date of the team container with the highest
     * sequence. Returns null when the item has no team containers, the map is missing, or nothing
     * resolves with both a team and a container.
     */
    private Map<String, Object> getSafeTeamContainerInfo(Item item, Map<String, TeamContainer> teamContainerMap) {
        if (PropertyValidator.isValid(item.getTeamContainers()) && !item.getTeamContainers().isEmpty()) {
            TeamContainer firstTeamContainer = item.getTeamContainers().get(0);
            // Only the first entry decides whether the item's team containers are fully loaded.
            // When it is, every entry is re-read through teamContainerMap, which must then be
            // non-null, and the result is an empty map if none resolve.
            if (firstTeamContainer.getTeam() != null && firstTeamContainer.getContainer() != null) {
                // Get team container with highest sequence
                List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                        .filter(Objects::nonNull)
                        .map(tc -> teamContainerMap.get(tc.getId()))
                        .filter(Objects::nonNull).collect(Collectors.toList());

                // Both passes use the same comparator over the same list, and Stream.max keeps the
                // first of equal elements, so the team and the container come from the same team
                // container.
                Optional<Team> optionalTeam = fetchedTeamContainers.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getTeam);
                Optional<Container> optionalContainer = fetchedTeamContainers.stream()
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(tc -> tc.getContainer() != null ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(TeamContainer::getContainer);

                Map<String, Object> teamContainerInfo = new HashMap<>();

                if (optionalTeam.isPresent()) {
                    Team team = optionalTeam.get();
                    teamContainerInfo.put("teamLabel", team.getLabel());
                    teamContainerInfo.put("teamColor", team.getColor());
                }
                if (optionalContainer.isPresent()) {
                    Container container = optionalContainer.get();
                    teamContainerInfo.put("containerLabel", container.getLabel());
                    teamContainerInfo.put("containerSequence", container.getSequence());
                    teamContainerInfo.put("containerEndDate", container.getEndDate());
                }

                return teamContainerInfo;
            }
            // Fallback: try to resolve TeamContainers from the provided map
            if (!PropertyValidator.isValid(teamContainerMap)) {
                LOGGER.debug("TeamContainers are not fully loaded and teamContainerMap is unavailable for item: {}", item.getId());
                return null;
            }
            List<TeamContainer> resolved = new ArrayList<>();
            for (TeamContainer tcRef : item.getTeamContainers()) {
                if (PropertyValidator.isValid(tcRef) && PropertyValidator.isValid(tcRef.getId())) {
                    TeamContainer full = teamContainerMap.get(tcRef.getId());
                    if (PropertyValidator.isValid(full) && PropertyValidator.isValid(full.getTeam()) && PropertyValidator.isValid(full.getContainer())) {
                        resolved.add(full);
                    }
                }
            }
            if (!PropertyValidator.isValid(resolved)) {
                LOGGER.debug("Could not resolve TeamContainers from map for item: {}", item.getId());
                return null;
            }
            TeamContainer best = resolved.stream()
                    .filter(Objects::nonNull)
                    .max(Comparator.comparing(tc -> (tc != null && tc.getContainer() != null) ? tc.getContainer().getSequence() : null, Comparator.nullsLast(Comparator.naturalOrder())))
                    .orElse(null);
            if (!PropertyValidator.isValid(best)) {
                return null;
            }
            Map<String, Object> info = new HashMap<>();
            if (PropertyValidator.isValid(best.getTeam())) {
                info.put("teamLabel", best.getTeam().getLabel());
                info.put("teamColor", best.getTeam().getColor());
            }
            if (PropertyValidator.isValid(best.getContainer())) {
                info.put("containerLabel", best.getContainer().getLabel());
                info.put("containerSequence", best.getContainer().getSequence());
                info.put("containerEndDate", best.getContainer().getEndDate());
            }
            return info;
        }
        return null;
    }

    /**
     * Orders two sequences with null before any number. This is the reverse of the nullsLast
     * pickers elsewhere in this class, so a null sequence counts as lowest here but as highest
     * there.
     */
    private int compareContainerSequences(Double sequence1, Double sequence2) {
        if (sequence1 == null && sequence2 == null) {
            return 0;
        }
        if (sequence1 == null) {
            return -1;
        }
        if (sequence2 == null) {
            return 1;
        }

        try {
            // Convert to BigDecimal for precise comparison
            BigDecimal seq1 = new BigDecimal(sequence1.toString());
            BigDecimal seq2 = new BigDecimal(sequence2.toString());
            return seq1.compareTo(seq2);
        } catch (Exception e) {
            LOGGER.error("Error comparing sequences: {} and {}", sequence1, sequence2, e);
            return Double.compare(sequence1, sequence2);
        }
    }

    private void determineDependencyType(Item dependentItem, Map<String, Object> dependencyMap, Map<String, Date> itemWithDatesMap, Map<String, Container> containerMap, String tenant) throws Exception {
        if (PropertyValidator.isValid(dependencyMap.get("dependencyType"))) {
            // If dependency type already set, skip further processing
            return;
        }

        if (PropertyValidator.isValid(dependencyMap.get("isArchive"))) {
            // If the item is archived, leave the dependency type empty
            dependencyMap.put("dependencyType", "");
            return;
        }

        // Determine source date
        Date sourceItemDate = null;
        if (PropertyValidator.isValid(dependencyMap.get("sourceEndDate"))) {
            sourceItemDate = (Date) dependencyMap.get("sourceEndDate");
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) && PropertyValidator.isValid(itemWithDatesMap.get(dependencyMap.get("sourceKey").toString()))) {
            sourceItemDate = itemWithDatesMap.get(dependencyMap.get("sourceKey").toString());
        } else {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");
            sourceItemDate = itemWithDatesMap.get(sourceItemId);
        }

        // Determine dependency date
        Date dependencyDate = null;
        if (PropertyValidator.isValid(dependencyMap.get("targetEndDate"))) {
            dependencyDate = (Date) dependencyMap.get("targetEndDate");
        } else if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && PropertyValidator.isValid(itemWithDatesMap.get(dependencyMap.get("targetKey").toString()))) {
            dependencyDate = itemWithDatesMap.get(dependencyMap.get("targetKey").toString());
        } else if (PropertyValidator.isValid(dependentItem.getTfsId()) && PropertyValidator.isValid(itemWithDatesMap) && PropertyValidator.isValid(itemWithDatesMap.get(dependentItem.getTfsId()))) {
            dependencyDate = itemWithDatesMap.get(dependentItem.getTfsId());
        }

        String type = (String) dependencyMap.get("type");

        if (!PropertyValidator.isValid(dependencyMap.get("arrowDirection"))) {
            LOGGER.debug("Arrow direction not found for dependency Id: {}", dependencyMap.get("dependencyId"));
            if (FORWARD_TYPES.contains(type.toLowerCase())) {
                dependencyMap.put("arrowDirection", "reverse");
            } else {
                dependencyMap.put("arrowDirection", "forward");
            }
        }

        boolean condition = "forward".equalsIgnoreCase(dependencyMap.get("arrowDirection").toString());

        if (PropertyValidator.isValid(dependencyMap.get("shouldReverse"))) {
            dependencyMap.put("arrowDirection", "forward");
        }

        Date today = new Date();
        today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date

        if (PropertyValidator.isValid(sourceItemDate)) {
            sourceItemDate = new Date(sourceItemDate.getTime() - sourceItemDate.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date
        }
        if (PropertyValidator.isValid(dependencyDate)) {
            dependencyDate = new Date(dependencyDate.getTime() - dependencyDate.getTime() % (24 * 60 * 60 * 1000)); // Reset the time to 00:00:00 so we get only date
        }

        // If the dependency status category is "Done", set dependency type as not defined
        if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory")) && "Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
            dependencyMap.put("dependencyType", "");
            return;
        } else if (PropertyValidator.isValid(sourceItemDate) && PropertyValidator.isValid(dependencyDate)) {
            if (sourceItemDate.equals(dependencyDate)) {
                if (sourceItemDate.before(today)) {
                    // Source is overdue and dependency is also overdue
                    dependencyMap.put("dependencyType", "Overdue Dependency");
                } else {
                    // Source and dependency have the same date and are today or in the future
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                }
            } else if (sourceItemDate.before(today)) {
                // Source is overdue
                if (dependencyDate.after(today)) {
                    // Dependency ends after today
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                } else if (sourceItemDate.before(dependencyDate)) {
                    // Source ends before the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                } else {
                    // Source ends after the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    }
                }
            } else if (dependencyDate.before(today)) {
                // Dependency is overdue
                if (!condition) {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Overdue Dependency");
                }
            } else if (dependencyDate.after(today)) {
                // Dependency ends after today
                if (sourceItemDate.after(dependencyDate)) {
                    // Source ends after the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Aligned Dependency");
                    }
                } else {
                    // Source ends before the end of the dependency
                    if (!condition) {
                        dependencyMap.put("dependencyType", "Aligned Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                }
            } else {
                // Dependency ends today
                if (dependencyDate.after(sourceItemDate)) {
                    if (sourceItemDate.before(today)) {
                        // Source is overdue
                        if (condition) {
                            dependencyMap.put("dependencyType", "Reverse Dependency");
                        } else {
                            dependencyMap.put("dependencyType", "Overdue Dependency");
                        }
                    } else {
                        if (condition) {
                            dependencyMap.put("dependencyType", "Reverse Dependency");
                        } else {
                            dependencyMap.put("dependencyType", "Overdue Dependency");
                        }
                    }
                } else {
                    // Source ends after the dependency
                    if (condition) {
                        dependencyMap.put("dependencyType", "Overdue Dependency");
                    } else {
                        dependencyMap.put("dependencyType", "Reverse Dependency");
                    }
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerSequence")) && PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            // Refresh container values from database
            String sourceContainerId = (String) dependencyMap.get("sourceContainerId");
            String targetContainerId = (String) dependencyMap.get("targetContainerId");

            Double sourceContainerSequence = null;
            Double targetContainerSequence = null;

            // Fetch fresh container values from database
            if (PropertyValidator.isValid(sourceContainerId)) {
                Container refreshedSourceContainer = refreshContainerFromDatabase(sourceContainerId, tenant);
                if (refreshedSourceContainer != null) {
                    sourceContainerSequence = refreshedSourceContainer.getSequence();
                }
            }

            if (PropertyValidator.isValid(targetContainerId)) {
                Container refreshedTargetContainer = refreshContainerFromDatabase(targetContainerId, tenant);
                if (refreshedTargetContainer != null) {
                    targetContainerSequence = refreshedTargetContainer.getSequence();
                }
            }

            // Fallback to stored values if refresh failed
            if (sourceContainerSequence == null) {
                sourceContainerSequence = (Double) dependencyMap.get("sourceContainerSequence");
            }

            if (targetContainerSequence == null) {
                targetContainerSequence = (Double) dependencyMap.get("targetContainerSequence");
            }

            int comparison = compareContainerSequences(targetContainerSequence, sourceContainerSequence);
            if (comparison < 0) {
                // Source container comes after target container
                if (!condition) {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                }
            } else if (comparison > 0) {
                // Source container comes before target container
                if (!condition) {
                    dependencyMap.put("dependencyType", "Aligned Dependency");
                } else {
                    dependencyMap.put("dependencyType", "Reverse Dependency");
                }
            } else {
                dependencyMap.put("dependencyType", "Aligned Dependency");
            }
        } else {
            dependencyMap.put("dependencyType", "");
        }

        if (PropertyValidator.isValid(type) && ("Related".equalsIgnoreCase(type) || "Relates to".equalsIgnoreCase(type))) {
            dependencyMap.put("arrowDirection", "");
            dependencyMap.put("dependencyType", "Aligned Dependency");
        }

        if (PropertyValidator.isValid(dependencyMap.get("dueDate")) && PropertyValidator.isValid(dependencyMap.get("dependencyType")) && !"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString()) && today.after((Date) dependencyMap.get("dueDate"))) {
            dependencyMap.put("dependencyType", "Overdue Dependency");
        }
    }

    private void fetchTfsMissingItems(Map<TfsItemKey, Object> dependencyItems) throws Exception {
        LOGGER.debug("Fetching {} missing items from TFS", dependencyItems.size());
        long startTime = System.currentTimeMillis();

        Map<String, Object> dependencyItemsMap = new HashMap<>();

        Set<String> almAccountIds = new HashSet<>();

        try {
            // Group missing TFS items by ALM account
            Map<AlmAccount, Map<String, Object>> almGroupedItems = new HashMap<>();
            for (Map.Entry<TfsItemKey, Object> entry : dependencyItems.entrySet()) {
                Map<String, Object> dependencyMap = (Map<String, Object>) entry.getValue();

                // Fetch the ALM account for the item
                AlmAccount almAccount = (AlmAccount) dependencyMap.get("almAccount");

                if (PropertyValidator.isValid(almAccount)) {
                    almAccountIds.add(almAccount.getId());
                    // Fetch the existing map of items for this ALM account or create a new one if absent
                    Map<String, Object> almItemMap = almGroupedItems.getOrDefault(almAccount, new HashMap<>());

                    // Get the target key of the item
                    String tfsKey = (String) dependencyMap.get("targetKey");

                    if (PropertyValidator.isValid(tfsKey)) {
                        LOGGER.debug("Adding item key: {} for almAccount: {}", tfsKey, almAccount.getName());
                        dependencyItemsMap.put(tfsKey, dependencyItemsMap);
                        // Add the item key and its dependency map to the ALM item map
                        almItemMap.put(tfsKey, dependencyMap);
                        almGroupedItems.put(almAccount, almItemMap);
                    }

                    // Remove the ALM account object from the dependency map
                    dependencyMap.remove("almAccount");
                }
            }

            // Ensure the grouped item map is not empty before making the API request
            if (PropertyValidator.isValid(almGroupedItems) && !almGroupedItems.isEmpty()) {
                List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(new ArrayList<>(almAccountIds));
                Map<String, AlmAccount> almAccountsMap = new HashMap<>();

                if (PropertyValidator.isValid(almAccounts)) {
                    for (AlmAccount alm : almAccounts) {
                        if (PropertyValidator.isValid(alm)) {
                            almAccountsMap.put(alm.getId(), alm);
                        }
                    }
                }

                LOGGER.debug("Found {} ALM accounts with missing items", almGroupedItems.size());
                // Iterate through each ALM account and its associated items
                for (Map.Entry<AlmAccount, Map<String, Object>> entry : almGroupedItems.entrySet()) {
                    AlmAccount almAccount = entry.getKey();
                    Map<String, Object> dependentItemsMap = entry.getValue();

                    AlmAccount fetchedAlmAccount = almAccountsMap.get(almAccount.getId());

                    if (PropertyValidator.isValid(fetchedAlmAccount) && PropertyValidator.isValid(dependentItemsMap)) {


                        // Get the item keys as a comma-separated string
                        Set<String> itemKeys = dependentItemsMap.keySet();
                        String itemKeysJoined = String.join(",", itemKeys);

                        // Call TFSUtils API to fetch items for the given ALM account
                        String tfsResponse = tfsUtils.getItems("1", itemKeysJoined, fetchedAlmAccount);
                        LOGGER.debug("Received response for almAccount: {} with items: {}", fetchedAlmAccount.getName(), itemKeysJoined);

                        // Parse the response JSON
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode root = mapper.readTree(tfsResponse);

                        JsonNode valueArray = root.get("value");

                        // Process the array of values returned by TFS
                        if (valueArray != null && valueArray.isArray()) {
                            for (int i = 0; i < valueArray.size(); i++) {
                                JsonNode item = valueArray.get(i);
                                String tfsKey = item.get("fields").get("System.Id").asText();
                                LOGGER.debug("Processing TFS item with key: {}", tfsKey);
                                String title = item.get("fields").get("System.Title").asText();
                                String state = item.get("fields").get("System.State").asText();

                                // Find the corresponding dependency map using the key and update missing details
                                for (Object dependency : dependencyItems.values()) {
                                    if (!PropertyValidator.isValid(dependency)) continue;

                                    Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                                    String targetKey = (String) dependencyMap.get("targetKey");

                                    if (PropertyValidator.isValid(targetKey) && targetKey.equals(tfsKey)) {
                                        // Update the dependency map with target details from TFS response
                                        dependencyMap.put("targetStatus", state);
                                        dependencyMap.put("targetSummary", title);
                                        dependencyMap.put("isArchive", true);
                                        dependencyMap.put("dependencyType", "");
                                        if ("Done".equalsIgnoreCase(state)) {
                                            dependencyMap.put("targetStatusCategory", "Done");
                                        } else {
                                            dependencyMap.put("targetStatusCategory", "todo");
                                        }

                                        if (PropertyValidator.isValid(dependencyMap.get("dueDate"))) {
                                            Date today = new Date();
                                            today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000));
                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyType")) && !"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString()) && today.after((Date) dependencyMap.get("dueDate"))) {
                                                dependencyMap.put("dependencyType", "Overdue Dependency");
                                            } else if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory")) && "Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
                                                dependencyMap.put("dependencyType", "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                LOGGER.debug("No ALM accounts with missing items found");
            }
        } catch (Exception ex) {
            LOGGER.debug(StringUtils.getTraceString(ex));
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Fetched missing items from TFS in {} ms", endTime - startTime);
    }

    @Override
    public Map<String, Object> fetchImages(Map<String, Object> requestBody) throws Exception {

        LOGGER.debug("Fetching images for Azure DevOps Extension");

        Map<String, Object> response = new HashMap<>();

        try {
            for (Map.Entry<String, Object> imageData : requestBody.entrySet()) {
                Map<String, Object> imageMap = (Map<String, Object>) imageData.getValue();

                String picturePath = (String) imageMap.get("picturePath");

                String imageUrl = S3Utils.getSecureUrl(null, picturePath, true);

                response.put(imageData.getKey(), imageUrl);
            }

        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            response.put("error", "Error fetching images");
        }

        return response;

    }

    private boolean isItemInSolutionBoard(Item item, String solutionBoardId, Map<String, Set<String>> epicLinkedSolutionBoardsMap) {
        if (PropertyValidator.isValid(item.getSolutionBoard()) && solutionBoardId.equalsIgnoreCase(item.getSolutionBoard().getId())) {
            return true;
        }

        // Check if the current solution board is available in the map of all solution boards
        if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
            List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");

            if (PropertyValidator.isValid(additionalSolutionBoards)) {
                for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                    if (solutionBoardId.equalsIgnoreCase(solutionBoard.getId())) {
                        return true;
                    }
                }
            }

        }

        // Check if the item is an epic link
        if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(item.getTfsId())) {
            Set<String> linkedSolutionBoards = epicLinkedSolutionBoardsMap.get(item.getTfsId());
            if (PropertyValidator.isValid(linkedSolutionBoards) && linkedSolutionBoards.contains(solutionBoardId)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> mergeDependenciesForSamePiBoard(Map<String, Object> boardWithDependenciesMap) {
        LOGGER.debug("Merging dependencies for the same PI board for {} boards", boardWithDependenciesMap != null ? boardWithDependenciesMap.size() : 0);
        long startTime = System.currentTimeMillis();

        // Create a new map to store merged data
        Map<String, Object> mergedMap = new HashMap<>();

        // Group boards by PI board ID (second part of composite key)
        Map<String, List<Map<String, Object>>> piBoardGroups = new HashMap<>();

        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            String compositeKey = entry.getKey();
            Map<String, Object> boardData = (Map<String, Object>) entry.getValue();

            // Extract PI board ID from composite key (format: solutionBoardId::piBoardId)
            String[] keyParts = compositeKey.split("::");
            if (keyParts.length == 2) {
                String sessionBoardId = keyParts[1];

                // Group by PI board ID
                piBoardGroups.computeIfAbsent(sessionBoardId, k -> new ArrayList<>()).add(boardData);
            } else {
                // If composite key doesn't match expected format, keep as is
                mergedMap.put(compositeKey, boardData);
            }
        }

        // Merge dependencies for each PI board group
        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : piBoardGroups.entrySet()) {
            String sessionBoardId = groupEntry.getKey();
            List<Map<String, Object>> boardGroup = groupEntry.getValue();

            if (boardGroup.size() == 1) {
                // Single board - no need to merge, keep original data with original key
                Map<String, Object> boardData = boardGroup.get(0);
                String compositeKey = findCompositeKeyForBoardData(boardWithDependenciesMap, boardData);
                if (compositeKey != null) {
                    mergedMap.put(compositeKey, boardData);
                }
            } else {
                Map<String, Object> mergedBoardData = mergeBoardDependencies(boardGroup);
                String firstCompositeKey = findCompositeKeyForBoardData(boardWithDependenciesMap, boardGroup.get(0));
                if (firstCompositeKey != null) {
                    mergedMap.put(firstCompositeKey, mergedBoardData);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Merged dependencies for {} PI boards into {} entries in {} ms",
                piBoardGroups.size(), mergedMap.size(), endTime - startTime);

        return mergedMap;
    }

    private String findCompositeKeyForBoardData(Map<String, Object> boardWithDependenciesMap, Map<String, Object> boardData) {
        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            if (entry.getValue().equals(boardData)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Board-level fields are copied from the first board only, so boardGroup must hold at least
     * one entry or get(0) throws. Dependencies from every board are merged by key, and for a
     * repeated key the entry seen first stays unless shouldReplaceDependency prefers the later
     * one.
     */
    private Map<String, Object> mergeBoardDependencies(List<Map<String, Object>> boardGroup) {
        Map<String, Object> mergedBoardData = new HashMap<>();
        Map<String, Map<String, Object>> mergedDependencies = new HashMap<>();

        Map<String, Object> firstBoard = boardGroup.get(0);
        mergedBoardData.put("boardTitle", firstBoard.get("boardTitle"));
        mergedBoardData.put("boardSessionId", firstBoard.get("boardSessionId"));
        mergedBoardData.put("key", firstBoard.get("key"));
        mergedBoardData.put("sourceSummary", firstBoard.get("sourceSummary"));
        mergedBoardData.put("targetDate", firstBoard.get("targetDate"));
        mergedBoardData.put("sourceIcon", firstBoard.get("sourceIcon"));
        mergedBoardData.put("sourceTfsUrl", firstBoard.get("sourceTfsUrl"));
        mergedBoardData.put("sourceStatus", firstBoard.get("sourceStatus"));
        mergedBoardData.put("sourceStatusCategory", firstBoard.get("sourceStatusCategory"));

        for (Map<String, Object> boardData : boardGroup) {
            // A board without a dependencies map, or with one PropertyValidator rejects, adds
            // nothing but still takes part in the merge.
            Map<String, Object> dependencies = (Map<String, Object>) boardData.get("dependencies");
            if (PropertyValidator.isValid(dependencies)) {
                for (Map.Entry<String, Object> dependencyEntry : dependencies.entrySet()) {
                    String dependencyKey = dependencyEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();

                    if (!mergedDependencies.containsKey(dependencyKey)) {
                        mergedDependencies.put(dependencyKey, dependencyMap);
                    } else {
                        Map<String, Object> existingDependency = mergedDependencies.get(dependencyKey);
                        boolean shouldReplace = shouldReplaceDependency(existingDependency, dependencyMap);

                        if (shouldReplace) {
                            mergedDependencies.put(dependencyKey, dependencyMap);
                            LOGGER.debug("Replaced dependency {} with higher priority version", dependencyKey);
                        }
                    }
                }
            }
        }

        mergedBoardData.put("dependencies", mergedDependencies);
        return mergedBoardData;
    }

    // Archived dependencies win over non-archived ones; otherwise non-solution-only ones win.
    private boolean shouldReplaceDependency(Map<String, Object> existingDependency, Map<String, Object> newDependency) {
        boolean existingIsArchive = Boolean.TRUE.equals(existingDependency.get("isArchive"));
        boolean existingIsSolutionOnly = Boolean.TRUE.equals(existingDependency.get("isSolutionOnly"));
        boolean newIsArchive = Boolean.TRUE.equals(newDependency.get("isArchive"));
        boolean newIsSolutionOnly = Boolean.TRUE.equals(newDependency.get("isSolutionOnly"));

        if (newIsArchive && !existingIsArchive) {
            return true;
        }
        if (!newIsArchive && existingIsArchive) {
            return false;
        }

        if (!newIsSolutionOnly && existingIsSolutionOnly) {
            return true;
        }
        if (newIsSolutionOnly && !existingIsSolutionOnly) {
            return false;
        }

        // On a tie (both flags equal) the existing entry is kept, so with equal priority the
        // earliest board in boardGroup wins. Missing or non-Boolean flag values count as false.
        return false;
    }

    /**
     * Fills one across-board dependency from the source board (piBoardMap) and the target item,
     * then moves it into acrossBoardDependencies. The caller's iterator must currently point at
     * itemEntry, because this method removes that entry at the end.
     */
    private void enrichAcrossBoardDependency(Session session, Map<String, Object> dependencyMap, Item item,
            Map<String, Date> itemWithDatesMap, List<Item> items, Map<String, Container> containerMap,
            Map<String, Object> piBoardMap, Map<String, Object> acrossBoardDependencies,
            Iterator<Map.Entry<String, Object>> iterator, String itemId, Map.Entry<String, Object> itemEntry,
            Map<String, Container> epicLinkedContainersMap,
            Map<String, Session> sessionMap, String tenant,
            Map<String, TeamContainer> teamContainerMap) throws Exception {

        LOGGER.debug("Found across board dependency with Id: {}", dependencyMap.get("dependencyId"));

        // The source side always comes from piBoardMap; the target side comes from item, the
        // session and team container data.
        dependencyMap.put("sourceKey", piBoardMap.get("key"));

        enrichDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap,
                tenant, teamContainerMap);
        dependencyMap.put("sourceBoardTitle", piBoardMap.get("boardTitle"));


        // A session passed in takes precedence; only without one is the target session looked up
        // by targetSessionId within the same tenant.
        if (PropertyValidator.isValid(session)) {
            dependencyMap.put("targetBoardTitle", session.getTitle());
            dependencyMap.put("boardSessionId", session.getId());
        } else if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
            String targetSessionId = dependencyMap.get("targetSessionId").toString();
            Criteria targetSessionCriteria = Criteria.where("_id").is(targetSessionId).and("tenant").is(tenant);
            Query targetSessionQuery = Query.query(targetSessionCriteria);
            // Only these four fields are loaded, so the Session cached in sessionMap has every
            // other field unset.
            targetSessionQuery.fields().include("_id").include("title").include("activeSessionBoard")
                    .include("rowStatus");

            Session targetSession = mongoTemplate.findOne(targetSessionQuery, Session.class);

            if (PropertyValidator.isValid(targetSession)) {
                dependencyMap.put("targetBoardTitle", targetSession.getTitle());
                // The fetched session is stored in the caller's sessionMap, keyed by the raw
                // targetSessionId string.
                sessionMap.put(targetSessionId, targetSession);
                dependencyMap.put("boardSessionId", targetSession.getId());
            }
        }

        // This is the default target key; it is replaced below when the item has a valid Jira key.
        dependencyMap.put("targetKey", item.getTfsId());
        dependencyMap.put("sourceStatus", piBoardMap.get("sourceStatus"));
        dependencyMap.put("sourceStatusCategory", piBoardMap.get("sourceStatusCategory"));



        Map<String, String> statusInfo = getSafeStatusInfo(item);
        dependencyMap.put("targetStatus", statusInfo.get("title"));
        dependencyMap.put("targetStatusCategory", statusInfo.get("category"));

        dependencyMap.put("sourceTargetDate", piBoardMap.get("targetDate"));
        dependencyMap.put("targetTargetDate", item.getEndDate());

        dependencyMap.put("sourceSummary", piBoardMap.get("sourceSummary"));
        dependencyMap.put("targetSummary", item.getTitle());

        dependencyMap.put("sourceIcon", piBoardMap.get("sourceIcon"));
        dependencyMap.put("sourceTfsUrl", piBoardMap.get("sourceTfsUrl"));
        dependencyMap.put("targetTfsUrl", item.getTfsURL());

        Map<String, Object> teamContainerInfo = getSafeTeamContainerInfo(item, teamContainerMap);
        // teamColor is copied only together with teamLabel; a color without a label is ignored.
        if (teamContainerInfo != null) {
            if (teamContainerInfo.containsKey("teamLabel")) {
                dependencyMap.put("targetTeam", teamContainerInfo.get("teamLabel"));
                dependencyMap.put("targetTeamColor", teamContainerInfo.get("teamColor"));
            }
            if (teamContainerInfo.containsKey("containerLabel")) {
                dependencyMap.put("targetIteration", teamContainerInfo.get("containerLabel"));
            }
        }

        // The Jira key and URL override the TFS values set above. Without a direct Jira URL, one
        // is built from the issue type's self link.
        if (PropertyValidator.isValid(item.getJiraKey())) {
            dependencyMap.put("targetKey", item.getJiraKey());
            if (PropertyValidator.isValid(item.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", item.getJiraURL());
            } else {
                if (PropertyValidator.isValid(item.getJiraFieldByKey())
                        && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
                    Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
                    if (PropertyValidator.isValid(issueType.get("self"))) {
                        String issueTypeUrl = (String) issueType.get("self");
                        // Everything from "/rest" onward is cut and "/browse/" plus the key is
                        // appended. For example, base + "/rest/api/2/issuetype/7" with key ABC-12
                        // becomes base + "/browse/ABC-12". Without "/rest", the whole self link is
                        // used as the base.
                        int index = issueTypeUrl.indexOf("/rest");
                        String jiraURL = (index >= 0) ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                        jiraURL += "/browse/" + item.getJiraKey();
                        dependencyMap.put("targetTfsUrl", jiraURL);
                    }
                }
            }
        }

        populateInAcrossBoardDependencyMap(dependencyMap, acrossBoardDependencies, item, itemEntry);
        // Must stay the last step. It removes itemEntry from the map the caller is iterating, and
        // it only works once per call to next() on that iterator.
        iterator.remove();
    }

    /**
     * Returns the same reference when the input is null or empty. Otherwise it returns a new
     * LinkedHashMap, and the input map is left unchanged.
     */
    private Map<String, Object> sortBoardWithDependenciesByCreationDate(
            Map<String, Object> boardWithDependenciesMap) {

        LOGGER.debug("Sorting board with dependencies by creation date for {} boards",
                (boardWithDependenciesMap != null ? boardWithDependenciesMap.size() : 0));
        long startTime = System.currentTimeMillis();

        if (boardWithDependenciesMap == null || boardWithDependenciesMap.isEmpty()) {
            LOGGER.debug("No boards to sort");
            return boardWithDependenciesMap;
        }

        List<Map.Entry<String, Object>> entries = new ArrayList<>(boardWithDependenciesMap.entrySet());

        // Newest first. Boards with no usable date go last. List.sort is stable, so undated boards
        // and boards with equal dates keep their original relative order.
        entries.sort((entry1, entry2) -> {
            Map<String, Object> boardData1 = (Map<String, Object>) entry1.getValue();
            Map<String, Object> boardData2 = (Map<String, Object>) entry2.getValue();

            Date creationDate1 = getCreationDateFromBoardData(boardData1);
            Date creationDate2 = getCreationDateFromBoardData(boardData2);

            if (creationDate1 == null && creationDate2 == null) {
                return 0;
            }
            if (creationDate1 == null) {
                return 1;
            }
            if (creationDate2 == null) {
                return -1;
            }

            return creationDate2.compareTo(creationDate1);
        });

        Map<String, Object> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Sorted {} boards by creation date in descending order in {} ms", sortedMap.size(),
                (endTime - startTime));
        return sortedMap;
    }

    private Date getCreationDateFromBoardData(Map<String, Object> boardData) {
        if (boardData == null) {
            return null;
        }

        // boardCreationDate is preferred over boardCreatedOn. A value of any type other than Date
        // is treated as absent.
        Object boardCreationDateObj = boardData.get("boardCreationDate");
        if (boardCreationDateObj instanceof Date) {
            return (Date) boardCreationDateObj;
        }

        Object boardCreatedOnObj = boardData.get("boardCreatedOn");
        if (boardCreatedOnObj instanceof Date) {
            return (Date) boardCreatedOnObj;
        }

        return null;
    }

    /**
     * Loads item links by id with status, responsible, reporter and conversations resolved. As a
     * side effect, user ids of conversation authors are added to userIds, so that set must be
     * mutable.
     */
    private Map<String, ItemLink> fetchItemLinksWithNestedObjects(Set<String> itemLinkIds, String tenant,
            Set<String> userIds) throws Exception {
        // Returning early avoids running an aggregation with an empty $in.
        if (itemLinkIds.isEmpty()) {
            return new HashMap<>();
        }

        LOGGER.debug("Fetching {} ItemLinks with nested objects", itemLinkIds.size());

        // Ids that are not valid ObjectId strings are dropped without notice. If none remain, $in
        // is empty and the result map is empty.
        List<ObjectId> objectIds = itemLinkIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());

        List<DBObject> pipe = new ArrayList<>();

        BasicDBObject where = new BasicDBObject();
        where.append("_id", new BasicDBObject("$in", objectIds));
        // Without a valid tenant, links are matched by id alone, across all tenants.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        pipe.add(new BasicDBObject("$match", where));

        // The references are followed through the DBRef "$id" field. $lookup always yields an
        // array, so each single reference is unwound afterwards.
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // preserveNullAndEmptyArrays keeps links whose status or user is missing or no longer
        // exists. Without it, those links would be dropped from the result.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));

        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));

        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));

        // Conversations are not unwound, so the field stays an array with one document per
        // resolved reference.
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
                "{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        Map<String, ItemLink> itemLinkMap = executeItemLinkAggregation(pipe, userIds);

        LOGGER.debug("Fetched {} ItemLinks with nested objects", itemLinkMap.size());
        return itemLinkMap;
    }

    @SuppressWarnings("deprecation")
    private Map<String, ItemLink> executeItemLinkAggregation(List<DBObject> pipe, Set<String> userIds) {
        DBCollection collection = mongoTemplate.getCollection("itemLink");
        // allowDiskUse lets the lookup stages spill to disk instead of failing when they exceed
        // the server's in-memory stage limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        Cursor cursor = collection.aggregate(pipe, ao);

        Map<String, ItemLink> itemLinkMap = new HashMap<>();

        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            ItemLink itemLink = new ItemLink();

            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                // String.valueOf on an ObjectId gives its hex form, which matches the ids passed
                // in and serves as the map key.
                itemLink.setId(String.valueOf(idObj));
            }

            Object type = dbObject.get("type");
            if (type != null) {
                itemLink.setType(String.valueOf(type));
            }

            Object description = dbObject.get("description");
            if (description != null) {
                itemLink.setDescription(String.valueOf(description));
            }

            Object richDescription = dbObject.get("richDescription");
            if (richDescription != null) {
                itemLink.setRichDescription(String.valueOf(richDescription));
            }

            Object dueDate = dbObject.get("dueDate");
            // Date fields are set only when the stored value is a Date; values of any other type
            // are left unset.
            if (dueDate instanceof Date) {
                itemLink.setDueDate((Date) dueDate);
            }

            Object raisedOn = dbObject.get("raisedOn");
            if (raisedOn instanceof Date) {
                itemLink.setRaisedOn((Date) raisedOn);
            }

            Object solutionId = dbObject.get("solutionId");
            if (solutionId != null) {
                itemLink.setSolutionId(String.valueOf(solutionId));
            }

            Object sourceTfsId = dbObject.get("sourceTfsId");
            if (sourceTfsId != null) {
                itemLink.setSourceTfsId(String.valueOf(sourceTfsId));
            }

            Object targetTfsId = dbObject.get("targetTfsId");
            if (targetTfsId != null) {
                itemLink.setTargetTfsId(String.valueOf(targetTfsId));
            }

            Object sourceTeamContainerId = dbObject.get("sourceTeamContainerId");
            if (sourceTeamContainerId != null) {
                itemLink.setSourceTeamContainerId(String.valueOf(sourceTeamContainerId));
            }

            Object targetTeamContainerId = dbObject.get("targetTeamContainerId");
            if (targetTeamContainerId != null) {
                itemLink.setTargetTeamContainerId(String.valueOf(targetTeamContainerId));
            }

            Object sourceContainerId = dbObject.get("sourceContainerId");
            if (sourceContainerId != null) {
                itemLink.setSourceContainerId(String.valueOf(sourceContainerId));
            }

            Object targetContainerId = dbObject.get("targetContainerId");
            if (targetContainerId != null) {
                itemLink.setTargetContainerId(String.valueOf(targetContainerId));
            }

            Object sessionBoardId = dbObject.get("sessionBoardId");
            if (sessionBoardId != null) {
                itemLink.setSessionBoardId(String.valueOf(sessionBoardId));
            }

            Object sourceSessionId = dbObject.get("sourceSessionId");
            if (sourceSessionId != null) {
                itemLink.setSourceSessionId(String.valueOf(sourceSessionId));
            }

            Object targetSessionId = dbObject.get("targetSessionId");
            if (targetSessionId != null) {
                itemLink.setTargetSessionId(String.valueOf(targetSessionId));
            }

            Object sourceUserStoryId = dbObject.get("sourceUserStoryId");
            if (sourceUserStoryId != null) {
                itemLink.setSourceUserStoryId(String.valueOf(sourceUserStoryId));
            }

            Object targetUserStoryId = dbObject.get("targetUserStoryId");
            if (targetUserStoryId != null) {
                itemLink.setTargetUserStoryId(String.valueOf(targetUserStoryId));
            }

            Object sourceFeatureId = dbObject.get("sourceFeatureId");
            if (sourceFeatureId != null) {
                itemLink.setSourceFeatureId(String.valueOf(sourceFeatureId));
            }

            Object targetFeatureId = dbObject.get("targetFeatureId");
            if (targetFeatureId != null) {
                itemLink.setTargetFeatureId(String.valueOf(targetFeatureId));
            }

            Object sourceItemId = dbObject.get("sourceItemId");
            if (sourceItemId != null) {
                itemLink.setSourceItemId(String.valueOf(sourceItemId));
            }

            Object targetItemId = dbObject.get("targetItemId");
            if (targetItemId != null) {
                itemLink.setTargetItemId(String.valueOf(targetItemId));
            }

            Object wfStatusObj = dbObject.get("wfStatus");
            // After the unwind, a missing status leaves the field absent, or still a DBRef if the
            // lookup did not run. The instanceof check leaves wfStatus unset in that case.
            if (wfStatusObj instanceof DBObject) {
                DBObject wfStatusDbObj = (DBObject) wfStatusObj;
                Status wfStatus = new Status();
                Object wfStatusId = wfStatusDbObj.get("_id");
                if (wfStatusId != null) {
                    wfStatus.setId(String.valueOf(wfStatusId));
                }
                Object wfStatusTitle = wfStatusDbObj.get("title");
                if (wfStatusTitle != null) {
                    wfStatus.setTitle(String.valueOf(wfStatusTitle));
                }
                Object wfStatusCategory = wfStatusDbObj.get("category");
                if (wfStatusCategory != null) {
                    wfStatus.setCategory(String.valueOf(wfStatusCategory));
                }
                itemLink.setWfStatus(wfStatus);
            }

            Object responsibleObj = dbObject.get("responsible");
            if (responsibleObj instanceof DBObject) {
                DBObject responsibleDbObj = (DBObject) responsibleObj;
                User responsible = new User();
                Object responsibleId = responsibleDbObj.get("_id");
                if (responsibleId != null) {
                    responsible.setId(String.valueOf(responsibleId));
                }
                Object userName = responsibleDbObj.get("userName");
                if (userName != null) {
                    responsible.setUserName(String.valueOf(userName));
                }
                Object fullName = responsibleDbObj.get("fullName");
                if (fullName != null) {
                    responsible.setFullName(String.valueOf(fullName));
                }
                Object userType = responsibleDbObj.get("userType");
                if (userType != null) {
                    // The stored userType must match a UserType constant name exactly, or valueOf
                    // throws and the whole aggregation read fails.
                    responsible.setUserType(User.UserType.valueOf(String.valueOf(responsibleDbObj.get("userType"))));
                }
                Object userCompanies = responsibleDbObj.get("userCompanies");
                if (userCompanies != null) {
                    // The list is assigned as returned by the driver, without checking its element
                    // types.
                    responsible.setUserCompanies((List) userCompanies);
                }
                Object picturePath = responsibleDbObj.get("picturePath");
                if (picturePath != null) {
                    responsible.setPicturePath(String.valueOf(picturePath));
                }
                itemLink.setResponsible(responsible);
            }

            Object reporterObj = dbObject.get("reporter");
            // Only id, userName, fullName and picturePath are copied for the reporter. Its
            // userType and userCompanies stay unset.
            if (reporterObj instanceof DBObject) {
                DBObject reporterDbObj = (DBObject) reporterObj;
                User reporter = new User();
                Object reporterId = reporterDbObj.get("_id");
                if (reporterId != null) {
                    reporter.setId(String.valueOf(reporterId));
                }
                Object reporterUserName = reporterDbObj.get("userName");
                if (reporterUserName != null) {
                    reporter.setUserName(String.valueOf(reporterUserName));
                }
                Object reporterFullName = reporterDbObj.get("fullName");
                if (reporterFullName != null) {
                    reporter.setFullName(String.valueOf(reporterFullName));
                }
                Object reporterPicturePath = reporterDbObj.get("picturePath");
                if (reporterPicturePath != null) {
                    reporter.setPicturePath(String.valueOf(reporterPicturePath));
                }
                itemLink.setReporter(reporter);
            }

            Object conversationsObj = dbObject.get("conversations");
            if (conversationsObj instanceof List) {
                List<?> conversationsList = (List<?>) conversationsObj;
                List<Conversation> conversations = new ArrayList<>();
                for (Object convObj : conversationsList) {
                    if (convObj instanceof DBObject) {
                        DBObject convDbObj = (DBObject) convObj;
                        Conversation conversation = new Conversation();
                        Object convId = convDbObj.get("_id");
                        if (convId != null) {
                            conversation.setId(String.valueOf(convId));
                        }
                        Object text = convDbObj.get("text");
                        if (text != null) {
                            conversation.setText(String.valueOf(text));
                        }
                        Object createdOn = convDbObj.get("createdOn");
                        if (createdOn instanceof Date) {
                            conversation.setCreatedOn((Date) createdOn);
                        }
                        Object userObj = convDbObj.get("user");
                        if (userObj instanceof DBObject) {
                            DBObject userDbObj = (DBObject) userObj;
                            User user = new User();
                            // Conversation users may be stored as DBRefs ($id) or embedded documents (_id)
                            Object userId = userDbObj.get("$id");
                            if (userId == null) {
                                userId = userDbObj.get("_id");
                            }
                            if (userId != null) {
                                String userIdStr = String.valueOf(userId);
                                user.setId(userIdStr);
                                // The caller gets only these ids back, so it can resolve
                                // conversation authors in one separate pass.
                                userIds.add(userIdStr);
                            }
                            conversation.setUser(user);
                        }
                        // A conversation with no user document is still added, with its user left
                        // null.
                        conversations.add(conversation);
                    }
                }
                itemLink.setConversations(conversations);
            }

            // Keys are the link ids. A document without _id would be stored under a null key.
            itemLinkMap.put(itemLink.getId(), itemLink);
        }

        cursor.close();
        return itemLinkMap;
    }

    /**
     * This loads dependencies by id together with their status, responsible user, reporter and
     * conversations. The result is keyed by dependency id, and an empty id set returns an empty
     * map without querying.
     */
    private Map<String, ItemJiraDependency> fetchItemJiraDependenciesWithNestedObjects(Set<String> itemJiraDependencyIds, String tenant, Set<String> userIds) throws Exception {
        if (itemJiraDependencyIds.isEmpty()) {
            return new HashMap<>();
        }
        LOGGER.debug("Fetching {} ItemJiraDependencies with nested objects", itemJiraDependencyIds.size());
        // Blank or malformed ids are dropped silently. If none survive, $in gets an empty list and
        // matches nothing, so the result is an empty map.
        List<ObjectId> objectIds = itemJiraDependencyIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        List<DBObject> pipe = new ArrayList<>();
        BasicDBObject where = new BasicDBObject();

        where.append("_id", new BasicDBObject("$in", objectIds));
        // The tenant filter is applied only when a valid tenant is given. Without one, matching
        // ids are returned from every tenant.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        // The $match runs first so that the lookups below only touch the selected dependencies.
        pipe.add(new BasicDBObject("$match", where));

        // Use $lookup for wfStatus
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // With preserveNullAndEmptyArrays, a dependency whose status reference is missing or
        // points at no document is still returned, just without wfStatus. Without it, such
        // dependencies would disappear from the result. The unwind also turns the one-element
        // lookup array into a single document, which the instanceof DBObject check in the mapping
        // expects.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for responsible user
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        // This keeps dependencies with no matching responsible user and makes responsible a single
        // document rather than an array.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for reporter user
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        // This keeps dependencies with no matching reporter and makes reporter a single document
        // rather than an array.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));

        // Use $lookup for conversations
        pipe.add(new BasicDBObject("$lookup",
                BasicDBObject.parse("{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        Map<String, ItemJiraDependency> itemJiraDependencyMap = executeItemJiraDependencyAggregation(pipe, userIds);
        LOGGER.debug("Fetched {} ItemJiraDependencies with nested objects", itemJiraDependencyMap.size());
        return itemJiraDependencyMap;
    }

    /**
     * This maps each aggregated dependency by hand into an ItemJiraDependency. A field that is
     * absent, or has an unexpected type where instanceof is checked, leaves the matching property
     * at its default.
     */
    private Map<String, ItemJiraDependency> executeItemJiraDependencyAggregation(List<DBObject> pipe, Set<String> userIds) {
        DBCollection collection = mongoTemplate.getCollection("itemJiraDependency");
        // allowDiskUse lets the lookup and unwind stages spill to disk instead of failing when a
        // stage exceeds the server's in-memory limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        Cursor cursor = collection.aggregate(pipe, ao);
        Map<String, ItemJiraDependency> itemJiraDependencyMap = new HashMap<>();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            ItemJiraDependency itemJiraDependency = new ItemJiraDependency();
            
            // Regular fields
            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                itemJiraDependency.setId(String.valueOf(idObj));
            }
            
            Object description = dbObject.get("description");
            if (description != null) {
                itemJiraDependency.setDescription(String.valueOf(description));
            }
            
            Object richDescription = dbObject.get("richDescription");
            if (richDescription != null) {
                itemJiraDependency.setRichDescription(String.valueOf(richDescription));
            }
            
            Object dueDate = dbObject.get("dueDate");
            // Only real Date values are copied. A dueDate stored in any other type, such as a
            // string, leaves the property unset.
            if (dueDate instanceof Date) {
                itemJiraDependency.setDueDate((Date) dueDate);
            }
            
            Object raisedOn = dbObject.get("raisedOn");
            if (raisedOn instanceof Date) {
                itemJiraDependency.setRaisedOn((Date) raisedOn);
            }
            
            Object solutionId = dbObject.get("solutionId");
            if (solutionId != null) {
                itemJiraDependency.setSolutionId(String.valueOf(solutionId));
            }
            
            Object direction = dbObject.get("direction");
            if (direction != null) {
                itemJiraDependency.setDirection(String.valueOf(direction));
            }
            
            Object sourceItemId = dbObject.get("sourceItemId");
            if (sourceItemId != null) {
                itemJiraDependency.setSourceItemId(String.valueOf(sourceItemId));
            }
            
            Object targetItemId = dbObject.get("targetItemId");
            if (targetItemId != null) {
                itemJiraDependency.setTargetItemId(String.valueOf(targetItemId));
            }
            
            Object sessionBoardId = dbObject.get("sessionBoardId");
            if (sessionBoardId != null) {
                itemJiraDependency.setSessionBoardId(String.valueOf(sessionBoardId));
            }
            
            Object tfsLinkType = dbObject.get("tfsLinkType");
            if (tfsLinkType != null) {
                itemJiraDependency.setTfsLinkType(String.valueOf(tfsLinkType));
            }
        
            // Handle embedded JiraIssueLinkType object
            Object linkType = dbObject.get("linkType");
            if (linkType != null) {
                // linkType must be stored as an embedded document. Any other non-null value throws
                // ClassCastException and aborts the whole fetch.
                BasicDBObject linkTypeObj = (BasicDBObject) linkType;
                JiraIssueLinkType jiraIssueLinkType = new JiraIssueLinkType();
                jiraIssueLinkType.setName(linkTypeObj.getString("name"));
                jiraIssueLinkType.setInward(linkTypeObj.getString("inward"));
                jiraIssueLinkType.setOutward(linkTypeObj.getString("outward"));
                jiraIssueLinkType.setJiraId(linkTypeObj.getString("jiraId"));
                itemJiraDependency.setLinkType(jiraIssueLinkType);
            }
            
            // Handle TFS embedded objects using manual mapping
            Object targetTFSItemObj = dbObject.get("targetTFSItem");
            if (targetTFSItemObj instanceof DBObject) {
                DBObject targetTFSItemDbObj = (DBObject) targetTFSItemObj;
                TFSIssue targetTFSItem = new TFSIssue();
                
                Object tfsId = targetTFSItemDbObj.get("tfsId");
                if (tfsId != null) {
                    targetTFSItem.setTfsId(String.valueOf(tfsId));
                }
                
                Object tfsTitle = targetTFSItemDbObj.get("title");
                if (tfsTitle != null) {
                    targetTFSItem.setTitle(String.valueOf(tfsTitle));
                }
                
                Object tfsState = targetTFSItemDbObj.get("state");
                if (tfsState != null) {
                    // The stored key is "state", but it maps to the status property of TFSIssue.
                    targetTFSItem.setStatus(String.valueOf(tfsState));
                }
                
                Object url = targetTFSItemDbObj.get("url");
                if (url != null) {
                    targetTFSItem.setUrl(String.valueOf(url));
                }
                
                Object apiURL = targetTFSItemDbObj.get("apiURL");
                if (apiURL != null) {
                    targetTFSItem.setApiURL(String.valueOf(apiURL));
                }
                
                itemJiraDependency.setTargetTFSItem(targetTFSItem);
            }
            
            Object sourceTFSItemObj = dbObject.get("sourceTFSItem");
            if (sourceTFSItemObj instanceof DBObject) {
                DBObject sourceTFSItemDbObj = (DBObject) sourceTFSItemObj;
                TFSIssue sourceTFSItem = new TFSIssue();
                
                Object tfsId = sourceTFSItemDbObj.get("tfsId");
                if (tfsId != null) {
                    sourceTFSItem.setTfsId(String.valueOf(tfsId));
                }
                
                Object tfsTitle = sourceTFSItemDbObj.get("title");
                if (tfsTitle != null) {
                    sourceTFSItem.setTitle(String.valueOf(tfsTitle));
                }
                
                Object tfsState = sourceTFSItemDbObj.get("state");
                if (tfsState != null) {
                    sourceTFSItem.setStatus(String.valueOf(tfsState));
                }
                
                Object url = sourceTFSItemDbObj.get("url");
                if (url != null) {
                    sourceTFSItem.setUrl(String.valueOf(url));
                }
                
                Object apiURL = sourceTFSItemDbObj.get("apiURL");
                if (apiURL != null) {
                    sourceTFSItem.setApiURL(String.valueOf(apiURL));
                }
                
                itemJiraDependency.setSourceTFSItem(sourceTFSItem);
            }
        
            // Handle Jira embedded object using manual mapping
            Object targetJiraIssueObj = dbObject.get("targetJiraIssue");
            if (targetJiraIssueObj instanceof DBObject) {
                DBObject targetJiraIssueDbObj = (DBObject) targetJiraIssueObj;
                JiraIssue targetJiraIssue = new JiraIssue();
                
                Object jiraId = targetJiraIssueDbObj.get("jiraId");
                if (jiraId != null) {
                    targetJiraIssue.setJiraId(String.valueOf(jiraId));
                }
                
                Object key = targetJiraIssueDbObj.get("key");
                if (key != null) {
                    targetJiraIssue.setKey(String.valueOf(key));
                }
                
                Object self = targetJiraIssueDbObj.get("self");
                if (self != null) {
                    targetJiraIssue.setSelf(String.valueOf(self));
                }
                
                Object fields = targetJiraIssueDbObj.get("fields");
                if (fields != null) {
                    // fields, issuetype, status and statusCategory are cast directly, so each must
                    // be an embedded document when present. Null values are skipped.
                    BasicDBObject fieldsObj = (BasicDBObject) fields;
                    JiraIssueFields jiraIssueFields = new JiraIssueFields();
                    jiraIssueFields.setSummary(fieldsObj.getString("summary"));
                    
                    BasicDBObject issueTypeObj = (BasicDBObject) fieldsObj.get("issuetype");
                    if (issueTypeObj != null) {
                        JiraIssueType jiraIssueType = new JiraIssueType();
                        jiraIssueType.setSelf(issueTypeObj.getString("self"));
                        jiraIssueType.setIconUrl(issueTypeObj.getString("iconUrl"));
                        jiraIssueType.setName(issueTypeObj.getString("name"));
                        jiraIssueType.setDescription(issueTypeObj.getString("description"));
                        jiraIssueFields.setIssuetype(jiraIssueType);
                    }
                    
                    BasicDBObject statusObj = (BasicDBObject) fieldsObj.get("status");
                    if (statusObj != null) {
                        JiraStatus jiraStatus = new JiraStatus();
                        jiraStatus.setName(statusObj.getString("name"));
                        
                        BasicDBObject statusCategoryObj = (BasicDBObject) statusObj.get("statusCategory");
                        if (statusCategoryObj != null) {
                            JiraStatusCategory statusCategory = new JiraStatusCategory();
                            statusCategory.setKey(statusCategoryObj.getString("key"));
                            jiraStatus.setStatusCategory(statusCategory);
                        }
                        jiraIssueFields.setStatus(jiraStatus);
                    }
                    
                    targetJiraIssue.setFields(jiraIssueFields);
                }

                itemJiraDependency.setTargetJiraIssue(targetJiraIssue);
            }
            
            // Handle wfStatus embedded object
            Object wfStatusObj = dbObject.get("wfStatus");
            if (wfStatusObj instanceof DBObject) {
                DBObject wfStatusDbObj = (DBObject) wfStatusObj;
                Status wfStatus = new Status();
                
                Object wfStatusId = wfStatusDbObj.get("_id");
                if (wfStatusId != null) {
                    wfStatus.setId(String.valueOf(wfStatusId));
                }
                
                Object wfStatusTitle = wfStatusDbObj.get("title");
                if (wfStatusTitle != null) {
                    wfStatus.setTitle(String.valueOf(wfStatusTitle));
                }
                
                Object wfStatusCategory = wfStatusDbObj.get("category");
                if (wfStatusCategory != null) {
                    wfStatus.setCategory(String.valueOf(wfStatusCategory));
                }
                
                itemJiraDependency.setWfStatus(wfStatus);
            }
            
            // Handle responsible user embedded object
            Object responsibleObj = dbObject.get("responsible");
            if (responsibleObj instanceof DBObject) {
                DBObject responsibleDbObj = (DBObject) responsibleObj;
                User responsible = new User();
                
                Object responsibleId = responsibleDbObj.get("_id");
                if (responsibleId != null) {
                    responsible.setId(String.valueOf(responsibleId));
                }
                
                Object userName = responsibleDbObj.get("userName");
                if (userName != null) {
                    responsible.setUserName(String.valueOf(userName));
                }
                
                Object fullName = responsibleDbObj.get("fullName");
                if (fullName != null) {
                    responsible.setFullName(String.valueOf(fullName));
                }
                
                Object picturePath = responsibleDbObj.get("picturePath");
                if (picturePath != null) {
                    responsible.setPicturePath(String.valueOf(picturePath));
                }
                
                itemJiraDependency.setResponsible(responsible);
            }
            
            // Handle reporter user embedded object
            Object reporterObj = dbObject.get("reporter");
            if (reporterObj instanceof DBObject) {
                DBObject reporterDbObj = (DBObject) reporterObj;
                User reporter = new User();
                
                Object reporterId = reporterDbObj.get("_id");
                if (reporterId != null) {
                    reporter.setId(String.valueOf(reporterId));
                }
                
                Object reporterUserName = reporterDbObj.get("userName");
                if (reporterUserName != null) {
                    reporter.setUserName(String.valueOf(reporterUserName));
                }
                
                Object reporterFullName = reporterDbObj.get("fullName");
                if (reporterFullName != null) {
                    reporter.setFullName(String.valueOf(reporterFullName));
                }
                
                Object reporterPicturePath = reporterDbObj.get("picturePath");
                if (reporterPicturePath != null) {
                    reporter.setPicturePath(String.valueOf(reporterPicturePath));
                }
                
                itemJiraDependency.setReporter(reporter);
            }
            
            // Handle conversations embedded list
            Object conversationsObj = dbObject.get("conversations");
            // conversations has no unwind, so it stays a list. Entries that are not documents are
            // skipped, not turned into empty Conversation objects.
            if (conversationsObj instanceof List) {
                List<?> conversationsList = (List<?>) conversationsObj;
                List<Conversation> conversations = new ArrayList<>();
                for (Object convObj : conversationsList) {
                    if (convObj instanceof DBObject) {
                        DBObject convDbObj = (DBObject) convObj;
                        Conversation conversation = new Conversation();
                        
                        Object convId = convDbObj.get("_id");
                        if (convId != null) {
                            conversation.setId(String.valueOf(convId));
                        }
                        
                        Object text = convDbObj.get("text");
                        if (text != null) {
                            conversation.setText(String.valueOf(text));
                        }
                        
                        Object createdOn = convDbObj.get("createdOn");
                        if (createdOn instanceof Date) {
                            conversation.setCreatedOn((Date) createdOn);
                        }
                        
                        // Handle conversation user
                        Object userObj = convDbObj.get("user");
                        if (userObj instanceof DBObject) {
                            DBObject userDbObj = (DBObject) userObj;
                            User user = new User();
                            
                            // A conversation's user is read in its reference form ($id) first,
                            // then as an embedded document (_id). Only the id is set; userName,
                            // fullName and picturePath stay unset on this object.
                            Object userId = userDbObj.get("$id");
                            if (userId == null) {
                                userId = userDbObj.get("_id");
                            }
                            if (userId != null) {
                                String userIdStr = String.valueOf(userId);
                                user.setId(userIdStr);
                                // The caller's userIds set is filled in here as a side effect, so
                                // it must be mutable. Conversation users are not joined in this
                                // pipeline; only their ids are collected, so the caller can load
                                // names in one batch through fetchUsersByIds.
                                userIds.add(userIdStr);
                            }
                            
                            conversation.setUser(user);
                        }
                        conversations.add(conversation);
                    }
                }
                itemJiraDependency.setConversations(conversations);
            }
            
            // Entries are keyed by the string form of _id, so ObjectId 5f1a... becomes the key
            // "5f1a...". Ids come from an _id match, so each document yields exactly one entry.
            itemJiraDependencyMap.put(itemJiraDependency.getId(), itemJiraDependency);
        }
        cursor.close();
        return itemJiraDependencyMap;
    }

    /**
     * This loads users by id for one tenant and returns them keyed by id. An empty set returns an
     * empty map without querying.
     */
    private Map<String, User> fetchUsersByIds(Set<String> userIds, String tenant) throws Exception {
        if (userIds.isEmpty()) {
            return new HashMap<>();
        }
        
        LOGGER.debug("Fetching {} users by IDs", userIds.size());
        
        // Convert string IDs to ObjectIds for MongoDB query
        List<ObjectId> objectIds = userIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        
        // Create criteria for users
        Criteria userCriteria = Criteria.where("_id").in(objectIds)
                .and("tenant").is(tenant);
        
        // Execute query
        Query userQuery = Query.query(userCriteria);
        // Only these four fields are loaded, so any other User property on the results stays at
        // its default.
        userQuery.fields().include("_id").include("userName").include("fullName").include("picturePath");
        List<User> users = mongoTemplate.find(userQuery, User.class);
        
        // Convert to Map<String, User> with ID as key
        Map<String, User> userMap = new HashMap<>();
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        
        LOGGER.debug("Fetched {} users", userMap.size());
        return userMap;
    }

    /**
     * Conversations are loaded with their user joined in. A null or empty id set returns an empty
     * map. There is no tenant filter here, so the ids alone decide what is returned.
     */
    private Map<String, Conversation> fetchConversationsByIds(Set<String> conversationIds) throws Exception {
        LOGGER.debug("Fetching {} conversations by IDs", conversationIds != null ? conversationIds.size() : 0);
        if (!PropertyValidator.isValid(conversationIds)) {
            return new HashMap<>();
        }
        
        // Convert to ObjectIds
        List<ObjectId> objectIds = conversationIds.stream()
                .filter(PropertyValidator::isValid)
                .filter(ObjectId::isValid)
                .map(ObjectId::new)
                .collect(Collectors.toList());
        
        // If every id was malformed, this skips the aggregation entirely.
        if (objectIds.isEmpty()) {
            return new HashMap<>();
        }
        
        List<DBObject> pipe = new ArrayList<>();
        BasicDBObject where = new BasicDBObject();
        where.append("_id", new BasicDBObject("$in", objectIds));
        
        pipe.add(new BasicDBObject("$match", where));
        
        // Use $lookup for user
        pipe.add(new BasicDBObject("$lookup", 
            BasicDBObject.parse("{'from':'user','localField':'user.$id','foreignField':'_id','as':'user'}")));
        // preserveNullAndEmptyArrays keeps conversations whose user reference has no match. The
        // unwind turns user into one document, as the mapping below expects.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$user','preserveNullAndEmptyArrays':true}}"));
        
        Map<String, Conversation> conversationMap = executeConversationAggregation(pipe);
        LOGGER.debug("Fetched {} conversations with user details", conversationMap.size());
        return conversationMap;
    }

    /**
     * This maps each aggregated conversation, including its joined user, into a Conversation keyed
     * by its id. Properties stay unset when the field is missing or has an unexpected type.
     */
    private Map<String, Conversation> executeConversationAggregation(List<DBObject> pipe) {
        DBCollection collection = mongoTemplate.getCollection("conversation");
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        // try-with-resources closes the cursor even when mapping throws partway through.
        try (Cursor cursor = collection.aggregate(pipe, ao)) {
            Map<String, Conversation> conversationMap = new HashMap<>();
            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                Conversation conversation = new Conversation();
                
                // Regular fields
                Object idObj = dbObject.get("_id");
                if (idObj != null) {
                    conversation.setId(String.valueOf(idObj));
                }
                
                Object text = dbObject.get("text");
                if (text != null) {
                    conversation.setText(String.valueOf(text));
                }
                
                Object createdOn = dbObject.get("createdOn");
                if (createdOn instanceof Date) {
                    conversation.setCreatedOn((Date) createdOn);
                }
                
                // Handle user embedded object
                Object userObj = dbObject.get("user");
                if (userObj instanceof DBObject) {
                    DBObject userDbObj = (DBObject) userObj;
                    User user = new User();
                    
                    // After the lookup, user is the full user document, so its id is under _id
                    // rather than $id.
                    Object userId = userDbObj.get("_id");
                    if (userId != null) {
                        user.setId(String.valueOf(userId));
                    }
                    
                    Object userName = userDbObj.get("userName");
                    if (userName != null) {
                        user.setUserName(String.valueOf(userName));
                    }
                    
                    Object fullName = userDbObj.get("fullName");
                    if (fullName != null) {
                        user.setFullName(String.valueOf(fullName));
                    }
                    
                    Object picturePath = userDbObj.get("picturePath");
                    if (picturePath != null) {
                        user.setPicturePath(String.valueOf(picturePath));
                    }
                    
                    conversation.setUser(user);
                }
                
                conversationMap.put(conversation.getId(), conversation);
            }
            cursor.close();
            return conversationMap;
        }
    }

    /**
     * Copies user name, full name and picture path from userMap onto each conversation's user, in
     * place, on the entities in both maps. Conversations whose user has no id, or whose id is not
     * in userMap, keep their existing values.
     */
    private void populateUserDetailsInConversations(Map<String, ItemLink> itemLinkMap, Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, User> userMap) {
        LOGGER.debug("Populating user details in conversations for {} ItemLinks and {} ItemJiraDependencies",
                     itemLinkMap.size(), itemJiraDependencyMap.size());
        
        for (ItemLink itemLink : itemLinkMap.values()) {
            if (PropertyValidator.isValid(itemLink.getConversations())) {
                for (Conversation conversation : itemLink.getConversations()) {
                    if (PropertyValidator.isValid(conversation.getUser()) &&
                        PropertyValidator.isValid(conversation.getUser().getId())) {
                        // Lookup is by id only, so the same User supplies details to every
                        // conversation by that user.
                        User fullUser = userMap.get(conversation.getUser().getId());
                        if (PropertyValidator.isValid(fullUser)) {
                            // Populate user details from fetched user
                            conversation.getUser().setUserName(fullUser.getUserName());
                            conversation.getUser().setFullName(fullUser.getFullName());
                            conversation.getUser().setPicturePath(fullUser.getPicturePath());
                        }
                    }
                }
            }
        }

        for (ItemJiraDependency itemJiraDependency : itemJiraDependencyMap.values()) {
            if (PropertyValidator.isValid(itemJiraDependency.getConversations())) {
                for (Conversation conversation : itemJiraDependency.getConversations()) {
                    if (PropertyValidator.isValid(conversation.getUser()) &&
                        PropertyValidator.isValid(conversation.getUser().getId())) {
                        User fullUser = userMap.get(conversation.getUser().getId());
                        if (PropertyValidator.isValid(fullUser)) {
                            // Populate user details from fetched user
                            conversation.getUser().setUserName(fullUser.getUserName());
                            conversation.getUser().setFullName(fullUser.getFullName());
                            conversation.getUser().setPicturePath(fullUser.getPicturePath());
                        }
                    }
                }
            }
        }
        
        LOGGER.debug("Completed populating user details in conversations");
    }

    private List<ItemLink> fetchTargetItemLinksWithAggregation(String itemId, String tenant) throws Exception {
        // An invalid item id returns an empty list without touching the database.
        if (!PropertyValidator.isValid(itemId)) {
            return new ArrayList<>();
        }
        
        LOGGER.debug("Fetching target ItemLinks for item: {} using aggregation", itemId);
        List<DBObject> pipe = new ArrayList<>();
        
        // $match - Filter target ItemLinks
        BasicDBObject where = new BasicDBObject(); 

        where.append("$or", Arrays.asList(
            new BasicDBObject("targetFeatureId", itemId),
            new BasicDBObject("targetUserStoryId", itemId),
            new BasicDBObject("targetItemId", itemId)
        ));
        
        // Without a valid tenant, the match runs across all tenants.
        if (PropertyValidator.isValid(tenant))
            where.append("tenant", tenant);
    
        pipe.add(new BasicDBObject("$match", where));
        
        // $lookup - Join with status collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'status','localField':'wfStatus.$id','foreignField':'_id','as':'wfStatus'}")));
        // preserveNullAndEmptyArrays keeps links whose referenced status is missing. Without it,
        // those links would be dropped from the result. The unwind turns the one-element lookup
        // array into an embedded document.
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$wfStatus','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with user collection for responsible
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'user','localField':'responsible.$id','foreignField':'_id','as':'responsible'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$responsible','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with user collection for reporter
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'user','localField':'reporter.$id','foreignField':'_id','as':'reporter'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$reporter','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with conversation collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'conversation','localField':'conversations.$id','foreignField':'_id','as':'conversations'}")));

        
        // The conversations lookup is not unwound, so each link stays a single row and keeps all
        // of its conversation documents as an array.
        Map<String, ItemLink> itemLinkMap = executeItemLinkAggregation(pipe, new HashSet<>());
        List<ItemLink> targetItemLinks = new ArrayList<>(itemLinkMap.values());
        
        LOGGER.debug("Fetched {} target ItemLinks with nested objects for item: {}", targetItemLinks.size(), itemId);
        return targetItemLinks;
    }

    public Map<String, TeamContainer> fetchTeamContainersWithNestedObjects(Set<String> teamContainerIds, String tenant) throws Exception {
        // An empty set returns without querying. The set itself must not be null.
        if (teamContainerIds.isEmpty()) {
            return new HashMap<>();
        }
        
        LOGGER.debug("Fetching {} TeamContainers with nested objects", teamContainerIds.size());
        // Ids that are not valid ObjectId hex strings are silently dropped. If every id is
        // dropped, the $in list is empty and the query matches nothing.
        List<ObjectId> objectIds = teamContainerIds.stream()
            .filter(PropertyValidator::isValid)
            .filter(ObjectId::isValid)
            .map(ObjectId::new)
            .collect(Collectors.toList());
        
        List<DBObject> pipe = new ArrayList<>();

        BasicDBObject where = new BasicDBObject(); 
        where.append("_id", new BasicDBObject("$in", objectIds));

        if (PropertyValidator.isValid(tenant))
            where.append("tenant", tenant);
        
            // The tenant filter is applied only when a tenant is given; otherwise ids match across
            // all tenants.
            pipe.add(new BasicDBObject("$match", where));
        
        // $lookup - Join with team collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'team','localField':'team.$id','foreignField':'_id','as':'team'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$team','preserveNullAndEmptyArrays':true}}"));
        
        // $lookup - Join with container collection
        pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
            "{'from':'container','localField':'container.$id','foreignField':'_id','as':'container'}")));
        pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$container','preserveNullAndEmptyArrays':true}}"));
        
        Map<String, TeamContainer> teamContainerMap = executeTeamContainerAggregation(pipe);
        
        LOGGER.debug("Fetched {} TeamContainers with nested objects", teamContainerMap.size());
        return teamContainerMap;
    }

    private Map<String, TeamContainer> executeTeamContainerAggregation(List<DBObject> pipe) {
        DBCollection collection = mongoTemplate.getCollection("teamContainer");
        // allowDiskUse lets the lookup stages spill to disk instead of failing once MongoDB's
        // in-memory stage limit is reached.
        AggregationOptions ao = AggregationOptions.builder()
                .allowDiskUse(Boolean.TRUE)
                .build();
        
        // The cursor is closed only after the loop has drained it.
        Cursor cursor = collection.aggregate(pipe, ao);
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            TeamContainer teamContainer = new TeamContainer();
            
            // Set basic fields
            Object idObj = dbObject.get("_id");
            if (idObj != null) {
                teamContainer.setId(String.valueOf(idObj));
            }
            
            // Set team from lookup
            Object teamObj = dbObject.get("team");
            // Because the unwind preserves documents with no matching team, the field can be
            // absent; in that case the team stays null.
            if (teamObj instanceof DBObject) {
                DBObject teamDbObj = (DBObject) teamObj;
                Team team = new Team();
                Object teamId = teamDbObj.get("_id");
                if (teamId != null) {
                    team.setId(String.valueOf(teamId));
                }
                Object teamLabel = teamDbObj.get("label");
                if (teamLabel != null) {
                    team.setLabel(String.valueOf(teamLabel));
                }
                Object teamColor = teamDbObj.get("color");
                if (teamColor != null) {
                    team.setColor(String.valueOf(teamColor));
                }
                teamContainer.setTeam(team);
            }
            
            // Set container from lookup
            Object containerObj = dbObject.get("container");
            // A missing container is handled the same way, leaving the container null.
            if (containerObj instanceof DBObject) {
                DBObject containerDbObj = (DBObject) containerObj;
                Container container = new Container();
                Object containerId = containerDbObj.get("_id");
                if (containerId != null) {
                    container.setId(String.valueOf(containerId));
                }
                Object containerLabel = containerDbObj.get("label");
                if (containerLabel != null) {
                    container.setLabel(String.valueOf(containerLabel));
                }
                Object containerSequence = containerDbObj.get("sequence");
                // The sequence may be stored as a double or an int and is normalised to Double.
                // Any other stored type leaves the sequence unset.
                if (containerSequence instanceof Double) {
                    container.setSequence((Double) containerSequence);
                } else if (containerSequence instanceof Integer) {
                    container.setSequence(((Integer) containerSequence).doubleValue());
                }
                Object containerEndDate = containerDbObj.get("endDate");
                if (containerEndDate instanceof Date) {
                    container.setEndDate((Date) containerEndDate);
                }
                teamContainer.setContainer(container);
            }
            
            // The key is the string form of _id, which matches the hex ids the caller passed in.
            teamContainerMap.put(teamContainer.getId(), teamContainer);
        }
        
        cursor.close();
        return teamContainerMap;
    }

    /**
     * A board missing from sessionBoardMap is logged and skipped rather than failing the whole
     * build.
     */
    private Map<String, Object> buildBoardLinkTypesMap(List<SessionBoard> sessionBoards, Map<String,SessionBoard> sessionBoardMap) throws Exception {
        Map<String, Object> boardWithLinkTypesMap = new HashMap<>();
        
        // One mapper is created per call and reused for every board and account.
        ObjectMapper mapper = new ObjectMapper();
        
        for (SessionBoard sessionBoard : sessionBoards) {
            String boardId = sessionBoard.getId();
            SessionBoard board = sessionBoardMap.get(boardId);
            
            if (PropertyValidator.isValid(board)) {
                extractLinkTypes(board, mapper, boardWithLinkTypesMap);
            }
            else {
                LOGGER.debug("Invalid session board: {}", boardId);
            }
        }

        // The map is keyed by link type, not by board, so this count is the number of distinct
        // link types collected.
        LOGGER.debug("Built link types map for {} session boards", boardWithLinkTypesMap.size());
        return boardWithLinkTypesMap;
    }

    private Map<String, Object> buildJiraBoardLinkTypesMap(List<SessionBoard> sessionBoards, Map<String,SessionBoard> sessionBoardMap) throws Exception {
        Map<String, Object> boardWithLinkTypesMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        
        for (SessionBoard sessionBoard : sessionBoards) {
            String boardId = sessionBoard.getId();
            SessionBoard board = sessionBoardMap.get(boardId);
            
            if (PropertyValidator.isValid(board)) {
                extractJiraLinkTypes(board, mapper, boardWithLinkTypesMap);
            }
            else {
                LOGGER.debug("Invalid session board: {}", boardId);
            }
        }
        
        LOGGER.debug("Built link types map for {} session boards", boardWithLinkTypesMap.size());
        return boardWithLinkTypesMap;
    }

    /**
     * Extracts link types from session board configuration and adds to map
     */
    private void extractLinkTypes(SessionBoard sessionBoard, ObjectMapper mapper, Map<String, Object> boardWithLinkTypesMap) throws Exception {
        // The TFS configuration takes precedence here: when its account is valid, the
        // almConfigurations list is never consulted.
        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount())) {
            AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
        }
        else if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
                 PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
            for (AlmConfigurations almConfigurations : sessionBoard.getSession().getAlmConfigurations()) {
                if (PropertyValidator.isValid(almConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = almConfigurations.getAlmAccount();
                    processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
                }
            }
        }
    }

    private void processAlmAccountMeta(AlmAccount almAccount, Map<String, Object> boardWithLinkTypesMap, ObjectMapper mapper) throws Exception {
        if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getId())) {
            JiraAlmAccountMeta accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
            if (PropertyValidator.isValid(accountMeta)) {
                String linkTypes = accountMeta.getIssueLinkTypes();
                // The stored string is parsed as JSON in one of two shapes. An "issueLinkTypes"
                // array is keyed by each entry's "id". Otherwise a "value" array is keyed by
                // "referenceName". The whole entry map is stored under that key. Entries without a
                // key are skipped. If neither array is present, nothing is added.
                JsonNode root = mapper.readTree(linkTypes);
                if (root.has("issueLinkTypes") && root.get("issueLinkTypes").isArray()) {
                    for (JsonNode node : root.get("issueLinkTypes")) {
                        Map<String, Object> attrMap = mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
                        if (PropertyValidator.isValid(attrMap)) {
                            String id = (String) attrMap.get("id");
                            if (PropertyValidator.isValid(id)) {
                                // The map is shared across all accounts and boards, so a repeated
                                // key overwrites the earlier entry. If two accounts both define id
                                // "10000", the one processed last wins.
                                boardWithLinkTypesMap.put(id, attrMap);
                            }
                        }
                    }
                }
                else if (root.has("value") && root.get("value").isArray()) {
                    for (JsonNode node : root.get("value")) {
                        Map<String, Object> attrMap = mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
                        if (PropertyValidator.isValid(attrMap)) {
                            String referenceName = (String) attrMap.get("referenceName");
                            if (PropertyValidator.isValid(referenceName)) {
                                boardWithLinkTypesMap.put(referenceName, attrMap);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the reverse of the precedence in extractLinkTypes: the almConfigurations list is
     * tried first, and the TFS configuration is used only when the list is not valid.
     */
    private void extractJiraLinkTypes(SessionBoard sessionBoard, ObjectMapper mapper, Map<String, Object> boardWithLinkTypesMap) throws Exception {
        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
            PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
            for (AlmConfigurations almConfigurations : sessionBoard.getSession().getAlmConfigurations()) {
                if (PropertyValidator.isValid(almConfigurations.getAlmAccount())) {
                    AlmAccount almAccount = almConfigurations.getAlmAccount();
                    processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
                }
            }
        }
        else if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession()) &&
                 PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            // The account here may be null; processAlmAccountMeta checks it before any lookup.
            AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            processAlmAccountMeta(almAccount, boardWithLinkTypesMap, mapper);
        }
    }

    @Override
    public Map<String, Object> searchUsers(Map<String, Object> requestBody) throws Exception {
        // Search itself is delegated; this method only rewrites picture paths on the returned
        // users.
        Map<String, Object> response = piJourneyService.searchUsers(requestBody);
        
        // Extract users from response and populate profile picture URLs
        @SuppressWarnings("unchecked")
        List<User> users = (List<User>) response.get("users");
        
        if (PropertyValidator.isValid(users) && !users.isEmpty()) {
            // Populate profile picture URLs for all users using S3Utils
            for (User user : users) {
                if (PropertyValidator.isValid(user.getPicturePath())) {
                    // The stored picture path is replaced by the generated URL, so the response
                    // carries the URL rather than the raw path. Users without a valid path are
                    // left unchanged.
                    String imageUrl = S3Utils.getSecureUrl(null, user.getPicturePath(), true);
                    user.setPicturePath(imageUrl);
                }
            }
        }
        
        return response;
    }

    @Override
    public ResponseEntity<Object> editADODependency(Map<String, Object> requestBody) throws Exception {

        // These casts require string values in the request map. A number or boolean under any of
        // these keys throws ClassCastException.
        String dependencyId = (String) requestBody.get("dependencyId");
        String itemId = (String) requestBody.get("itemId");
        String linkOrigin = (String) requestBody.get("linkOrigin");
        String summary = (String) requestBody.get("summary");
        String description = (String) requestBody.get("description");
        String wfStatusId = (String) requestBody.get("wfStatusId");
        String raisedOnStr = (String) requestBody.get("raisedOn");
        String dueDateStr = (String) requestBody.get("dueDate");
        String sessionBoardId = (String) requestBody.get("sessionBoardId");

        Date raisedOn = null;
        Date dueDate = null;
        boolean solutionBoard = false;

        if (PropertyValidator.isValid(raisedOnStr)) {
            // Instant.parse accepts only an ISO-8601 instant with a zone suffix such as Z. A date
            // without a time throws DateTimeParseException, which propagates to the caller.
            Instant instant = Instant.parse(raisedOnStr);
            raisedOn = Date.from(instant);
        }

        if (PropertyValidator.isValid(dueDateStr)) {
            Instant instant = Instant.parse(dueDateStr);
            dueDate = Date.from(instant);
        }

        if (PropertyValidator.isValid(requestBody.get("solutionBoard"))) {
            // The cast needs a Boolean. A string "true" throws ClassCastException.
            solutionBoard = (boolean) requestBody.get("solutionBoard");
        }

        User responsibleUser = null;
        User reporterUser = null;

        if (PropertyValidator.isValid(requestBody.get("responsibleUserId"))) {
            String responsibleUserId = (String) requestBody.get("responsibleUserId");
            responsibleUser = userRepository.findById(responsibleUserId);
        }

        if (PropertyValidator.isValid(requestBody.get("reporterUserId"))) {
            String reporterUserId = (String) requestBody.get("reporterUserId");
            reporterUser = userRepository.findById(reporterUserId);
        }

        // Only the id is set on this Item. Any other field serialized at line 201 keeps its
        // default.
        Item item = new Item();
        if (PropertyValidator.isValid(itemId)) {
            item.setId(itemId);
        }

        // If any of the three is missing, or the origin is unknown, or the dependency is not
        // found, control falls through to BAD_REQUEST.
        if (PropertyValidator.isValid(dependencyId) && PropertyValidator.isValid(itemId) && PropertyValidator.isValid(linkOrigin)) {
            if ("kendis".equalsIgnoreCase(linkOrigin)) {

                // Fetch the item
                Item fetchedItem =itemRepository.findById(itemId);

                // Fetch the status
                Status wfStatus = statusRepository.findById(wfStatusId);

                // Find the item link with the matching ID
                List<ItemLink> itemLinks = fetchedItem != null ? fetchedItem.getItemLinks() : null;
                if (PropertyValidator.isValid(fetchedItem) && PropertyValidator.isValid(fetchedItem.getItemLinks())) {
                    ItemLink itemLink = itemLinks.stream()
                            .filter(link -> dependencyId.equals(link.getId()))
                            .findFirst()
                            .orElse(null);

                    if (PropertyValidator.isValid(itemLink)) {
                        // Moves the edited link to the front of the list, so it is first among the
                        // links sent on.
                        itemLinks.remove(itemLink);
                        itemLinks.add(0, itemLink);
                        // Summary, description and both dates are always overwritten, so an absent
                        // value clears them. Status and users change only when a matching record
                        // was found.
                        itemLink.setDescription(summary);
                        itemLink.setRichDescription(description);
                        if (PropertyValidator.isValid(wfStatus)) {
                            itemLink.setWfStatus(wfStatus);
                        }
                        if (PropertyValidator.isValid(responsibleUser)) {
                            itemLink.setResponsible(responsibleUser);
                        }
                        if (PropertyValidator.isValid(reporterUser)) {
                            itemLink.setReporter(reporterUser);
                        }
                        itemLink.setDueDate(dueDate);
                        itemLink.setRaisedOn(raisedOn);

                        // Prepare the request body
                        Map<String, Object> updateMap = new HashMap<>();
                        ObjectMapper mapper = new ObjectMapper();

                        item.setItemLinks(itemLinks);

                        String itemJson = mapper.writeValueAsString(item);
                        updateMap.put("item", itemJson);
                        updateMap.put("metaMap", "{}");
                        updateMap.put("syncId", "3443444");
                        // Only the edited dependency is listed as changed, even though every link
                        // of the item is sent.
                        updateMap.put("linkIds", Collections.singletonList(dependencyId));

                        String requestBodyJson = mapper.writeValueAsString(updateMap);

                        if (solutionBoard){
                            LOGGER.debug("Dependency is solution board's.");
                            // This path receives a new list holding the same link objects. The
                            // other path receives the item serialized to JSON.
                            return new ResponseEntity<>(solutionService.updateItemLink(sessionBoardId, itemId, new ArrayList<>(itemLinks), "{}"), HttpStatus.OK);
                        }else {
                            return new ResponseEntity<>(piService.saveLinks(requestBodyJson), HttpStatus.OK);
                        }
                    }
                }
            } else if ("alm".equalsIgnoreCase(linkOrigin)) {

                List<ItemJiraDependency> itemJiraDependencies =
                        itemJiraDependencyRepository.findByIdIn(Collections.singletonList(dependencyId));

                if (PropertyValidator.isValid(itemJiraDependencies) && !itemJiraDependencies.isEmpty()) {

                    // A lookup by a single id, so only the first match is used.
                    ItemJiraDependency itemJiraDependency = itemJiraDependencies.get(0);

                    if (PropertyValidator.isValid(itemJiraDependency)) {
                        itemJiraDependency.setDescription(summary);
                        itemJiraDependency.setRichDescription(description);
                        Status wfStatus = statusRepository.findById(wfStatusId);
                        if (PropertyValidator.isValid(wfStatus)) {
                            itemJiraDependency.setWfStatus(wfStatus);
                        }
                        if (PropertyValidator.isValid(responsibleUser)) {
                            itemJiraDependency.setResponsible(responsibleUser);
                        }
                        if (PropertyValidator.isValid(reporterUser)) {
                            itemJiraDependency.setReporter(reporterUser);
                        }
                        itemJiraDependency.setDueDate(dueDate);
                        itemJiraDependency.setRaisedOn(raisedOn);
                        // The response from saveTfsLink is returned unchanged, with its own
                        // status.
                        return piService.saveTfsLink(itemJiraDependency);
                    }
                }
            }
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    @Override
    public List<Status> fetchStatusList(String sessionId) throws Exception {
        if (PropertyValidator.isValid(sessionId)) {
            Session session = sessionRepository.findById(sessionId);
            if (PropertyValidator.isValid(session) && PropertyValidator.isValid(session.getDependencyWorkFlow())) {
                WorkFlow dependencyWorkFlow = session.getDependencyWorkFlow();
                return statusRepository.findByWorkFlow(dependencyWorkFlow);
            }
        } else {
            LOGGER.debug("Invalid session id: {}", sessionId);
        }
        return null;
    }

    @Override
    public Map<String, Object> fetchComments(String dependencyId, String linkOrigin) throws Exception {
        List<Conversation> conversations = new ArrayList<>();
        Map<String, Object> response = new HashMap<>();
        if (PropertyValidator.isValid(dependencyId)) {
            if ("kendis".equalsIgnoreCase(linkOrigin)) {
                ItemLink itemLink = itemLinkRepository.findById(dependencyId);
                if (PropertyValidator.isValid(itemLink)) {
                    conversations = itemLink.getConversations();
                }
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findById(dependencyId);
                if (PropertyValidator.isValid(itemJiraDependency)) {
                    conversations = itemJiraDependency.getConversations();
                }
            }
            response.put("comments", conversations);
        }

        // This needs an authentication in the security context, because getPrincipal is called on
        // it directly. The user is added only when the principal is the literal "apiUser" and the
        // thread-local context carries apiKeyUsername.
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser") && null != UserContextDTO.getFromLocalThread() &&
                null != UserContextDTO.getFromLocalThread().get("apiKeyUsername")) {
            String userName = (String) UserContextDTO.getFromLocalThread().get("apiKeyUsername");
            User user = userRepository.findByUserName(userName);
            response.put("user", user);
        }

        return response;
    }

    @Override
    public ResponseEntity<Object> saveComments(String dependencyId, List<Conversation> comments) throws Exception {

        // Only API-key callers can save. Every other caller gets BAD_REQUEST.
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser") && null != UserContextDTO.getFromLocalThread() &&
                null != UserContextDTO.getFromLocalThread().get("apiKeyUsername")) {
            String userName = (String) UserContextDTO.getFromLocalThread().get("apiKeyUsername");
            User user = userRepository.findByUserName(userName);

            // If no user matches the name, the comments are still saved, with their fields
            // unchanged.
            if (PropertyValidator.isValid(user)) {
                for (Conversation comment : comments) {
                    // A comment without an id counts as new. Only new comments get the current
                    // user and the mine and last flags.
                    if (!PropertyValidator.isValid(comment.getId())) {
                        comment.setUser(user);
                        comment.setMine(true);
                        comment.setLast(true);
                        // A comment is marked first only when it is the only entry in the list. A
                        // new comment sent together with earlier ones is not.
                        if (comments.size() == 1) {
                            comment.setFirst(true);
                        }
                    }
                }
            }
            return piService.saveConversationByItemLink(dependencyId, comments);
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    /**
     * Helper method to build board with dependencies map for JIRA items.
     * 
     * @param boardWithItemMap Map of board keys to item maps
     * @param itemWithDatesMap Map of item IDs to dates
     * @param dependentItemIds Set of dependent item IDs
     * @param containerIds Set of container IDs
     * @param missingItems Map of missing items
     * @param tenant Tenant identifier
     * @param itemLinkMap Map of item links
     * @param itemJiraDependencyMap Map of JIRA dependencies
     * @param teamContainerMap Map of team containers
     * @param sessionBoardMap Map of session boards
     * @param teamContainerIds Set of team container IDs
     * @param boardWithLinkTypesMap Map of link types per board
     * @param almDependenciesMap Map of ALM dependencies
     * @param sessionBoardIds Set of session board IDs
     * @param conversationMap Map of conversations
     * @return Map of board key strings to item maps with their dependencies
     */
    private Map<String, Object> buildJiraBoardWithDependenciesMap(
            Map<BoardKey, Map<String, Object>> boardWithItemMap,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependentItemIds,
            Set<String> containerIds,
            Map<JiraItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Map<String, Object> almDependenciesMap,
            Set<String> sessionBoardIds,
            Map<String, Conversation> conversationMap) throws Exception {
        
        LOGGER.debug("Building board with dependencies map for {} board keys", boardWithItemMap.size());
        long startTime = System.currentTimeMillis();
        
        Map<String, Object> boardWithDependenciesMap = new HashMap<>();
        
        // Each itemMap is changed in place: "item" is replaced by "dependencies" and board fields
        // are added. A second run over the same maps finds no item, and line 365 then throws
        // NullPointerException.
        for (Map.Entry<BoardKey, Map<String, Object>> entry : boardWithItemMap.entrySet()) {
            BoardKey boardKey = entry.getKey();
            SessionBoard sessionBoard = boardKey.getSessionBoard();
            Map<String, Object> itemMap = entry.getValue();
            // Every itemMap must hold an Item under "item", and the board must have a session, or
            // a NullPointerException follows.
            Item item = (Item) itemMap.get("item");
            
            LOGGER.debug("Processing board key: {} for item: {}", boardKey.toString(), item.getTfsId());
            
            Map<String, Object> dependenciesMap = buildDependenciesForJiraItem(
                    item, sessionBoard, itemWithDatesMap, dependentItemIds, containerIds, missingItems,
                    tenant, itemLinkMap, itemJiraDependencyMap, teamContainerMap, sessionBoardMap,
                    teamContainerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap);
            
            itemMap.put("dependencies", dependenciesMap);
            itemMap.remove("item");
            itemMap.put("boardTitle", sessionBoard.getSession().getTitle());
            itemMap.put("boardCreationDate", sessionBoard.getCreationDate());
            itemMap.put("boardCreatedOn", sessionBoard.getCreatedOn());
            // Results are keyed by BoardKey.toString(). Two keys with the same string end up in
            // one entry, and the last one processed wins.
            boardWithDependenciesMap.put(boardKey.toString(), itemMap);
        }
        
        long endTime = System.currentTimeMillis();
        
        LOGGER.debug("Built board with dependencies map for {} boards in {} ms", 
                boardWithDependenciesMap.size(), (endTime - startTime));
        
        return boardWithDependenciesMap;
    }

    /**
     * Builds the dependency view for one Jira work item. The view is grouped by PI session board
     * and, when any apply, by solution board. With no key or no matching items, the response holds
     * only "noItemFound". With no session boards, it holds only "noProgramBoards". Otherwise it
     * holds "boardWithDependenciesMap" and, when solution boards were found,
     * "solutionBoardWithPiBoardMap". Many locals are handed to helpers and read after the call, so
     * the order of steps matters.
     */
    @Override
    public Map<String, Object> fetchJiraDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception {
        long startTime = System.currentTimeMillis();
        // workItemData must not be null; both it and its values are read before any check.
        LOGGER.debug("Starting fetchDependencies for company: {}, workItem: {}, jiraURL: {}",
                companyPrefix, workItemData.get("id"), workItemData.get("url"));

        Map<String, Object> response = new HashMap<>();
        Map<String, List<Item>> activeSessionBoardWithItems = new HashMap<>();
        Set<String> solutionBoardsLinkedSessions = new HashSet<>();
        Set<String> sessionIds = new HashSet<>();
        Set<String> featureIds = new HashSet<>();
        Map<String, Item> itemsWithIdMap = new HashMap<>();
        List<Session> sessions = new ArrayList<>();
        List<String> activeSolutionLinkedBoardIds = new ArrayList<>();
        List<EpicFeature> epicFeatures = new ArrayList<>();
        Map<String, String> epicKeyWithSessionIdMap = new HashMap<>();
        Map<String, String> solutionIdFeatureItemMap = new HashMap<>();
        Set<String> featureLinkedSolutionBoardIds = new HashSet<>();
        Set<String> sessionBoardIds = new HashSet<>();
        Map<String, Set<String>> solutionBoardWithPiBoard = new HashMap<>();
        Map<String, Object> solutionBoardWithPiBoardMap = new HashMap<>();
        Map<String, Object> solutionBoardWithDependenciesMap = new HashMap<>();
        Map<String, Session> sessionMap = new HashMap<>();
        Map<String, ItemLink> itemLinkMap = new HashMap<>();
        Map<String, ItemJiraDependency> itemJiraDependencyMap = new HashMap<>();
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        Map<String, SessionBoard> sessionBoardMap = new HashMap<>();
        Set<String> itemLinkIds = new HashSet<>();
        Set<String> itemJiraDependencyIds = new HashSet<>();
        Set<String> teamContainerIds = new HashSet<>();
        Map<String, Container> containerMap = new HashMap<>();
        Set<String> conversationIds = new HashSet<>();

        // Step 1: Fetch and validate company
        LOGGER.debug("Step 1: Validating company and extracting Jira Key");
        long step1Start = System.currentTimeMillis();
        Company company = fetchAndValidateCompany(companyPrefix);
        String tenant = company.getTenant();
        String jiraKey = extractTfsId(workItemData);
        String jiraURLString = extractTfsUrl(workItemData);
        // The base URL is everything before "/images". For example, "a/b/images/c.png" gives
        // "a/b". When "/images" is absent, the whole string is kept. When it is at index 0, the
        // result is empty.
        int index = jiraURLString.indexOf("/images");
        String jiraURL = index >= 0 ? jiraURLString.substring(0, index) : jiraURLString;
        long step1End = System.currentTimeMillis();
        LOGGER.debug("Step 1 completed in {} ms", step1End - step1Start);

        // On this early exit the response carries only the flag.
        if (!PropertyValidator.isValid(jiraKey)) {
            LOGGER.warn("No Jira Key found");
            response.put("noItemFound", true);
            return response;
        }

        // Step 2: Fetch items for the work item
        LOGGER.debug("Step 2: Fetching items for work item");
        long step2Start = System.currentTimeMillis();
        List<Item> items = fetchJiraItemsForWorkItem(jiraKey, tenant, teamContainerIds, sessionBoardIds, jiraURL);
        long step2End = System.currentTimeMillis();
        LOGGER.debug("Step 2 completed in {} ms, found {} items", step2End - step2Start, items.size());

        if (items.isEmpty()) {
            LOGGER.warn("No items found for jiraKey ID: {} in tenant: {}", jiraKey, tenant);
            response.put("noItemFound", true);
            return response;
        }

        // featureIds holds the same ids as the items. It selects the EpicFeature rows whose
        // featureId is one of them.
        for (Item item : items) {
            itemsWithIdMap.put(item.getId(), item);
            featureIds.add(item.getId());
        }

        // Step 3: Collect session board IDs from items
        LOGGER.debug("Step 3: Collecting session board IDs");
        long step3Start = System.currentTimeMillis();
        // This replaces the set handed to step 2 with the ids taken from the items' own boards.
        sessionBoardIds = collectSessionBoardIds(items);
        long step3End = System.currentTimeMillis();
        LOGGER.debug("Step 3 completed in {} ms, collected {} session board IDs", step3End - step3Start, sessionBoardIds.size());

        // Step 4: Fetch active session boards
        LOGGER.debug("Step 4: Fetching active session boards");
        long step4Start = System.currentTimeMillis();
        List<SessionBoard> sessionBoards = new ArrayList<>();
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, true);
        long step4End = System.currentTimeMillis();
        LOGGER.debug("Step 4 completed in {} ms, found {} active session boards", step4End - step4Start, sessionBoards.size());

        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                    }
                });

        // The projection limits the returned fields; other EpicFeature fields stay null.
        Criteria epicCriteria = Criteria.where("featureId").in(featureIds).and("tenant").is(tenant);
        Query epicQuery = Query.query(epicCriteria);
        epicQuery.fields().include("_id").include("featureId").include("solutionBoardId").include("sessionId").include("epicKey").include("featureKey");
        List<EpicFeature> featureEpics = mongoTemplate.find(epicQuery, EpicFeature.class);

        if (PropertyValidator.isValid(featureEpics)) {
            for (EpicFeature epicFeature : featureEpics) {
                // An epic link counts only when its session is one of the sessions of the items'
                // first-pass active boards. When several features share one solution board, the
                // last one read wins in solutionIdFeatureItemMap.
                if (PropertyValidator.isValid(epicFeature.getSolutionBoardId()) && sessionIds.contains(epicFeature.getSessionId())) {
                    featureLinkedSolutionBoardIds.add(epicFeature.getSolutionBoardId());
                    solutionIdFeatureItemMap.put(epicFeature.getSolutionBoardId(), epicFeature.getFeatureId());
                }
            }
        }

        if (PropertyValidator.isValid(featureLinkedSolutionBoardIds)) {
            Criteria solutionCriteria = Criteria.where("_id").in(featureLinkedSolutionBoardIds).and("tenant").is(tenant);
            Query solutionQuery = Query.query(solutionCriteria);
            solutionQuery.fields().include("_id").include("title").include("piSessions");
            List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
            if (PropertyValidator.isValid(solutionBoards)) {
                // Step 1: Build featureId -> List<SolutionBoard> map
                Map<String, List<SolutionBoard>> featureToSolutionBoardsMap = new HashMap<>();
                for (SolutionBoard solutionBoard : solutionBoards) {
                    if (solutionIdFeatureItemMap.containsKey(solutionBoard.getId())) {
                        String featureId = solutionIdFeatureItemMap.get(solutionBoard.getId());
                        if (PropertyValidator.isValid(featureId)) {
                            featureToSolutionBoardsMap
                                    .computeIfAbsent(featureId, k -> new ArrayList<>())
                                    .add(solutionBoard);
                        }
                    }
                }

                // Step 2: Link items with solutionBoards
                for (Map.Entry<String, List<SolutionBoard>> entry : featureToSolutionBoardsMap.entrySet()) {
                    String featureId = entry.getKey();
                    List<SolutionBoard> featureSolutionBoards = entry.getValue();

                    Item featureItem = itemsWithIdMap.get(featureId);

                    // The item's main solution board is the first in query result order. The full
                    // list goes under fields "allSolutionBoards". Later loops read it back with an
                    // unchecked cast, so only a List of SolutionBoard may be stored under that
                    // key.
                    if (PropertyValidator.isValid(featureItem) && PropertyValidator.isValid(featureSolutionBoards)) {
                        // Link first solution board
                        featureItem.setSolutionBoard(featureSolutionBoards.get(0));
                        // Also store all linked boards in fields
                        if (featureItem.getFields() == null) {
                            featureItem.setFields(new HashMap<>());
                        }
                        featureItem.getFields().put("allSolutionBoards", featureSolutionBoards);
                    }
                }
            }
        }

        // Iterate through items to collect session board data and PI sessions linked to their solution boards
        for (Item item : items) {
            if (PropertyValidator.isValid(item.getSessionBoards())) {
                for (SessionBoard sessionBoard : item.getSessionBoards()) {
                    if (PropertyValidator.isValid(sessionBoard.getId())) {
                        activeSessionBoardWithItems
                                .computeIfAbsent(sessionBoard.getId(), k -> new ArrayList<>()).add(item);
                    }
                }
            }
            if (PropertyValidator.isValid(item.getSolutionBoard())) {
                SolutionBoard solutionBoard = item.getSolutionBoard();
                if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                    for (String piSession : solutionBoard.getPiSessions()) {
                        if (PropertyValidator.isValid(piSession)) {
                            solutionBoardsLinkedSessions.add(piSession);
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                if (PropertyValidator.isValid(additionalSolutionBoards)) {
                    for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                        if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                            for (String piSession : solutionBoard.getPiSessions()) {
                                if (PropertyValidator.isValid(piSession)) {
                                    solutionBoardsLinkedSessions.add(piSession);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fetch sessions linked to solution boards
        if (!solutionBoardsLinkedSessions.isEmpty()) {
            Criteria sessionEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
            Query sessionEpicQuery = Query.query(sessionEpicCriteria);
            sessionEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
            epicFeatures = mongoTemplate.find(sessionEpicQuery, EpicFeature.class);
            for (EpicFeature epicFeature : epicFeatures) {
                if (PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
                    String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
                    epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
                }
            }
            // Ids that are not valid ObjectId strings are dropped here, so the query never sees
            // them. Such an id is still kept in solutionBoardsLinkedSessions for the "sessionId"
            // queries.
            List<ObjectId> solutionBoardLinkedSessionIds = solutionBoardsLinkedSessions.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(sessionId -> new ObjectId(sessionId)).collect(Collectors.toList());
            Criteria sessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIds).and("tenant").is(tenant);
            Query sessionQuery = Query.query(sessionCriteria);
            sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
            sessions = mongoTemplate.find(sessionQuery, Session.class);

            // The active board of every linked session joins sessionBoardIds, so the re-fetch
            // below also returns boards reached only through a solution board.
            activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard)
                    .distinct().collect(Collectors.toList());
            sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
        }

        // Re-fetch active session boards, now including the solution-linked ones
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, true);
        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                        sessionMap.put(session.getId(), session);
                    }
                });
        sessionBoards.stream().forEach(sessionBoard -> {
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });
        // Matches every non-archived solution board in the tenant whose piSessions include any
        // session collected so far, not only boards already attached to items.
        Aggregation solutionAggregation = Aggregation.newAggregation(
                // Match active solution boards linked to specific PI sessions
                Aggregation.match(Criteria.where("piSessions").in(sessionIds)
                        .and("tenant").is(tenant)
                        .and("archive").is(false)),

                // Project to include only necessary fields
                Aggregation.project()
                        .and("_id").as("_id")
                        .and("title").as("title")
                        .and("piSessions").as("piSessions")
        );
        List<SolutionBoard> tempSolutionBoards = executeAggregationWithDiskUse(solutionAggregation, "solutionBoard", SolutionBoard.class);
        List<SolutionBoard> solutionBoards = new ArrayList<>();
        // Membership tests below use SolutionBoard.equals between the items' boards and the
        // aggregation result. Boards from items are added once per item that holds them.
        if (PropertyValidator.isValid(tempSolutionBoards)) {
            for (Item item : items) {
                if (PropertyValidator.isValid(item.getSolutionBoard())) {
                    SolutionBoard solutionBoard = item.getSolutionBoard();
                    if (tempSolutionBoards.contains(solutionBoard)) {
                        solutionBoards.add(solutionBoard);
                    }
                }
                if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                    List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                    if (PropertyValidator.isValid(additionalSolutionBoards)) {
                        for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                            if (tempSolutionBoards.contains(solutionBoard)) {
                                solutionBoards.add(solutionBoard);
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(item.getSessionBoards())) {
                    for (SessionBoard sessionBoard : item.getSessionBoards()) {
                        SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
                        if (PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && PropertyValidator.isValid(fetchedSessionBoard.getSession().getId())) {
                            String sessionId = fetchedSessionBoard.getSession().getId();
                            for (SolutionBoard solutionBoard : tempSolutionBoards) {
                                // A board is added here only when an item's fetched session board
                                // belongs to one of its PI sessions and the board is not yet
                                // listed. The item's main solution board is set to it, so the last
                                // such match wins.
                                if (PropertyValidator.isValid(solutionBoard.getPiSessions()) && solutionBoard.getPiSessions().contains(sessionId) && !solutionBoards.contains(solutionBoard)) {
                                    solutionBoards.add(solutionBoard);
                                    item.setSolutionBoard(solutionBoard);
                                }
                            }
                        }
                    }
                }
            }
        }
        // solutionBoardWithPiBoard maps a solution board id to the ids of current session boards
        // whose session is in its piSessions, compared case-insensitively.
        // allSolutionBoardsWithPiSessions maps the same id to the raw session ids.
        Map<String, Set<String>> allSolutionBoardsWithPiSessions = new HashMap<>();
        if (PropertyValidator.isValid(solutionBoards)) {
            for (SolutionBoard solutionBoard : solutionBoards) {
                List<String> piSessions = solutionBoard.getPiSessions();
                for (String piSession : piSessions) {
                    for (SessionBoard sessionBoard : sessionBoards) {
                        if (PropertyValidator.isValid(sessionBoard.getSession()) && sessionBoard.getSession().getId().equalsIgnoreCase(piSession)) {
                            solutionBoardWithPiBoard.computeIfAbsent(solutionBoard.getId(), k -> new HashSet<>()).add(sessionBoard.getId());
                        }
                    }
                }
                allSolutionBoardsWithPiSessions.put(solutionBoard.getId(), new HashSet<>(piSessions));
            }
            LOGGER.debug("Found sessionBoards of size :{}", sessionBoards.size());
        }
        // This check comes after the solution-board work. When it fires, only the flag is returned
        // and nothing built above is sent.
        if (sessionBoards.isEmpty()) {
            LOGGER.warn("No active session boards found for TFS ID: {}", jiraKey);
            response.put("noProgramBoards", true);
            return response;
        }
        // The values are typed Object, so the reads at 433 and 468 cast back to SessionBoard.
        Map<String, Object> sessionBoardWithIdMap = new HashMap<>();
        for (SessionBoard sessionBoard : sessionBoards) {
            if (PropertyValidator.isValid(sessionBoard.getId())) {
                sessionBoardWithIdMap.put(sessionBoard.getId(), sessionBoard);
            }
        }
        // Items linked to a solution board gain every session board of that solution's PI
        // sessions. The condition is that the item's Jira key is an epic in that board's session,
        // so the later filtering treats the item as present on those boards too.
        for (Item item : items) {
            if (PropertyValidator.isValid(item.getSolutionBoard())) {
                String solutionBoardId = item.getSolutionBoard().getId();
                if (solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
                    Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
                    if (PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
                        for (String sessionBoardId : itemLinkedSessionBoardIds) {
                            if (sessionBoardWithIdMap.containsKey(sessionBoardId)) {
                                SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
                                if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                                    String sessionId = sessionBoard.getSession().getId();
                                    String epicKey = item.getJiraKey();
                                    String compositeKey = epicKey + "::" + sessionId;
                                    if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
                                        String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
                                        if (epicSessionId.equalsIgnoreCase(sessionId)) {
                                            LOGGER.debug("Found epic session id :{}", epicSessionId);
                                            if (!PropertyValidator.isValid(item.getSessionBoards())) {
                                                List<SessionBoard> itemLinkedSessionBoards = new ArrayList<>();
                                                itemLinkedSessionBoards.add(sessionBoard);
                                                item.setSessionBoards(itemLinkedSessionBoards);
                                            } else {
                                                item.getSessionBoards().add(sessionBoard);
                                                sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
                List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
                if (PropertyValidator.isValid(additionalSolutionBoards)) {
                    for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                        String solutionBoardId = solutionBoard.getId();
                        if (solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
                            Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
                            if (PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
                                for (String sessionBoardId : itemLinkedSessionBoardIds) {
                                    if (sessionBoardWithIdMap.containsKey(sessionBoardId)) {
                                        SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
                                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                                            String sessionId = sessionBoard.getSession().getId();
                                            String epicKey = item.getJiraKey();
                                            String compositeKey = epicKey + "::" + sessionId;
                                            if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
                                                String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
                                                if (epicSessionId.equalsIgnoreCase(sessionId)) {
                                                    LOGGER.debug("Found epic session id :{}", epicSessionId);
                                                    if (!PropertyValidator.isValid(item.getSessionBoards())) {
                                                        List<SessionBoard> itemLinkedSessionBoards = new ArrayList<>();
                                                        itemLinkedSessionBoards.add(sessionBoard);
                                                        item.setSessionBoards(itemLinkedSessionBoards);
                                                    } else {
                                                        item.getSessionBoards().add(sessionBoard);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // These ids decide which items count as active in step 6, and which dependent items
        // survive the fallback filter at 725.
        Set<String> activeSessionBoardIds = new HashSet<>();
        sessionBoards.stream().forEach(sessionBoard -> {
            activeSessionBoardIds.add(sessionBoard.getId());
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });
        // Step 5: Build link types map
        LOGGER.debug("Step 5: Building link types map for active session boards");
        long step5Start = System.currentTimeMillis();
        Map<String, Object> boardWithLinkTypesMap = buildJiraBoardLinkTypesMap(sessionBoards, sessionBoardMap);
        long step5End = System.currentTimeMillis();
        LOGGER.debug("Step 5 completed in {} ms", step5End - step5Start);

        Map<String, Date> itemWithDatesMap = new HashMap<>();

        // Step 6: Filter active items and build maps
        LOGGER.debug("Step 6: Filtering active items and building item maps");
        long step6Start = System.currentTimeMillis();
        List<Item> activeItems = filterActiveItems(items, activeSessionBoardIds);
        for (Item activeItem : activeItems) {
            if (PropertyValidator.isValid(activeItem.getItemLinks())) {
                for (ItemLink itemLink : activeItem.getItemLinks()) {
                    if (PropertyValidator.isValid(itemLink.getId())) {
                        itemLinkIds.add(itemLink.getId());
                    }
                }
            }
            if (PropertyValidator.isValid(activeItem.getJiraDependencies())) {
                for (ItemJiraDependency jiraDependency : activeItem.getJiraDependencies()) {
                    if (PropertyValidator.isValid(jiraDependency.getId())) {
                        itemJiraDependencyIds.add(jiraDependency.getId());
                    }
                }
            }
            if (PropertyValidator.isValid(activeItem.getTeamContainers())) {
                for (TeamContainer teamContainer : activeItem.getTeamContainers()) {
                    if (PropertyValidator.isValid(teamContainer.getId())) {
                        teamContainerIds.add(teamContainer.getId());
                    }
                }
            }
        }
        Set<String> userIds = new HashSet<>();
        if (!itemLinkIds.isEmpty()) {
            itemLinkMap = fetchItemLinksWithNestedObjects(itemLinkIds, tenant, userIds);
        }

        // Dependencies whose target is this Jira key are attached to board items on the
        // dependency's session board. Only boards collected in activeSessionBoardWithItems are
        // considered.
        List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByTargetJiraIssueKey(jiraKey);
        for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
            if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId()) &&
                    activeSessionBoardWithItems.containsKey(itemJiraDependency.getSessionBoardId())) {
                List<Item> boardItems = activeSessionBoardWithItems.get(itemJiraDependency.getSessionBoardId());
                if (PropertyValidator.isValid(boardItems)) {
                    for (Item boardItem : boardItems) {
                        if (PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue()) &&
                                PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue().getFields()) &&
                                PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue().getFields().getIssuetype()) &&
                                PropertyValidator.isValid(boardItem.getJiraFieldByKey()) && PropertyValidator.isValid(boardItem.getJiraFieldByKey().get("issuetype"))) {
                            Map<String, Object> issueType = (Map<String, Object>) boardItem.getJiraFieldByKey().get("issuetype");
                            // An item counts as the target either by target item id or by an equal
                            // issue-type "self" URL, both compared case-insensitively.
                            if ((PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) &&
                                    boardItem.getId().equalsIgnoreCase(itemJiraDependency.getTargetItemId())) ||
                                    (PropertyValidator.isValid(issueType.get("self")) && issueType.get("self").toString().equalsIgnoreCase(itemJiraDependency.getTargetJiraIssue().getFields().getIssuetype().getSelf()))) {
                                if (!PropertyValidator.isValid(boardItem.getJiraDependencies())) {
                                    List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<>();
                                    itemJiraDependencyList.add(itemJiraDependency);
                                    boardItem.setJiraDependencies(itemJiraDependencyList);
                                    itemJiraDependencyIds.add(itemJiraDependency.getId());
                                } else {
                                    // Dependencies are compared by id case-insensitively, so a
                                    // dependency already on the item is not added twice and its id
                                    // is not collected again.
                                    boolean exists = boardItem.getJiraDependencies().stream()
                                            .anyMatch(existingDep -> existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId()));
                                    if (!exists) {
                                        boardItem.getJiraDependencies().add(itemJiraDependency);
                                        itemJiraDependencyIds.add(itemJiraDependency.getId());
                                        if (PropertyValidator.isValid(itemJiraDependency.getConversations())) {
                                            for (Conversation conversation : itemJiraDependency.getConversations()) {
                                                conversationIds.add(conversation.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This runs after the loop above, so the ids added there are included in the fetch.
        if (!itemJiraDependencyIds.isEmpty()) {
            itemJiraDependencyMap = fetchItemJiraDependenciesWithNestedObjects(itemJiraDependencyIds, tenant, userIds);
        }

        // Extract all conversation IDs from both new and existing items (avoid duplicates)
        for (ItemLink link : itemLinkMap.values()) {
            if (PropertyValidator.isValid(link.getConversations())) {
                for (Conversation c : link.getConversations()) {
                    if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
                        conversationIds.add(c.getId());
                    }
                }
            }
        }
        for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
            if (PropertyValidator.isValid(dep.getConversations())) {
                for (Conversation c : dep.getConversations()) {
                    if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
                        conversationIds.add(c.getId());
                    }
                }
            }
        }

        // Fetch all conversations in one go
        Map<String, Conversation> conversationMap = new HashMap<>();
        // Each stub conversation is replaced by the fetched one. A stub with no match is kept, so
        // list length and order stay the same. User ids come from whichever version is kept.
        if (!conversationIds.isEmpty()) {
            conversationMap = fetchConversationsByIds(conversationIds);

            // Enrich ItemLinks
            for (ItemLink link : itemLinkMap.values()) {
                if (PropertyValidator.isValid(link.getConversations())) {
                    List<Conversation> updated = new ArrayList<>();
                    for (Conversation c : link.getConversations()) {
                        Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId()) ? conversationMap.get(c.getId()) : null;
                        if (PropertyValidator.isValid(full)) {
                            if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
                                userIds.add(full.getUser().getId());
                            }
                            updated.add(full);
                        } else {
                            if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
                                userIds.add(c.getUser().getId());
                            }
                            updated.add(c);
                        }
                    }
                    link.setConversations(updated);
                }
            }

            for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
                if (PropertyValidator.isValid(dep.getConversations())) {
                    List<Conversation> updated = new ArrayList<>();
                    for (Conversation c : dep.getConversations()) {
                        Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId()) ? conversationMap.get(c.getId()) : null;
                        if (PropertyValidator.isValid(full)) {
                            if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
                                userIds.add(full.getUser().getId());
                            }
                            updated.add(full);
                        } else {
                            if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
                                userIds.add(c.getUser().getId());
                            }
                            updated.add(c);
                        }
                    }
                    dep.setConversations(updated);
                }
            }
        }

        // itemWithDatesMap is still empty at this point. Epic end dates are added only at 944,
        // after this call.
        Map<BoardKey, Map<String, Object>> boardWithItemMap = buildJiraBoardWithItemMap(activeItems, itemWithDatesMap, sessionBoardMap);
        long step6End = System.currentTimeMillis();
        LOGGER.debug("Step 6 completed in {} ms, filtered {} active items", step6End - step6Start, activeItems.size());

        // Step 7: Build dependencies
        Map<JiraItemKey, Object> missingItems = new HashMap<>();
        LOGGER.debug("Step 7: Building dependencies for each board/item");
        long step7Start = System.currentTimeMillis();
        Set<String> dependentItemIds = new HashSet<>();
        Set<String> containerIds = new HashSet<>();
        Map<String, Object> almDependenciesMap = new HashMap<>();
        // dependentItemIds, containerIds, missingItems and almDependenciesMap are read after this
        // call, so it must stay before step 9 and step 12.
        Map<String, Object> boardWithDependenciesMap = buildJiraBoardWithDependenciesMap(
                boardWithItemMap, itemWithDatesMap, dependentItemIds,
                containerIds, missingItems, tenant, itemLinkMap, itemJiraDependencyMap,
                teamContainerMap, sessionBoardMap, teamContainerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap
        );
        long step7End = System.currentTimeMillis();
        LOGGER.debug("Step 7 completed in {} ms, found {} dependent items, {} container IDs",
                step7End - step7Start, dependentItemIds.size(), containerIds.size());

        Map<TfsItemKey, Item> dependentItemWithJiraKey = new HashMap<>();
        Map<String, Item> dependentItemsMap = new HashMap<>();

        // Step 9: Fetch dependent items and map epic relationships
        dependentItemIds = dependentItemIds.stream().filter(PropertyValidator::isValid)
                .collect(Collectors.toSet());
        List<Item> dependencyItems = new ArrayList<>();
        // With solution boards, every dependent item is kept, and the first session board of each
        // is fetched into sessionBoardMap. Without them, the fallback keeps only items that have
        // no solution board and sit on at least one board in activeSessionBoardIds.
        if (PropertyValidator.isValid(solutionBoards)) {
            LOGGER.debug("Finding dependent items by solution boards with item Ids: {}", dependentItemIds);
            List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(id -> new ObjectId(id)).collect(Collectors.toList());
            BasicDBObject dependencyWhere = new BasicDBObject();
            dependencyWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
            dependencyWhere.append("tenant", tenant);
            List<DBObject> dependencyPipe = buildItemAggregationPipeline(dependencyWhere);
            dependencyItems = executeItemAggregation(dependencyPipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(dependencyItems)) {
                // Only the first session board of each dependent item is used, here and in every
                // later lookup by item.
                List<String> dependentSessionBoards = dependencyItems.stream()
                        .filter(item -> PropertyValidator.isValid(item.getSessionBoards()))
                        .map(i -> i.getSessionBoards().get(0).getId())
                        .distinct().collect(Collectors.toList());
                List<SessionBoard> dependentSessionBoardObjs = fetchActiveSessionBoards(new HashSet<>(dependentSessionBoards), tenant, false);
                if (PropertyValidator.isValid(dependentSessionBoardObjs)) {
                    for (SessionBoard dependentSessionBoardObj : dependentSessionBoardObjs) {
                        if (PropertyValidator.isValid(dependentSessionBoardObj.getSession()) && PropertyValidator.isValid(dependentSessionBoardObj.getSession().getId())) {
                            sessionBoardMap.put(dependentSessionBoardObj.getId(), dependentSessionBoardObj);
                        }
                    }
                }
            }
        } else {
            // If no solution boards, get all dependent items for the active session boards
            LOGGER.debug("Fetching dependent items without solution boards for {} item IDs", dependentItemIds.size());
            LOGGER.debug("Active session board IDs: {}", activeSessionBoardIds);
            List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(id -> new ObjectId(id)).collect(Collectors.toList());

            BasicDBObject fallbackWhere = new BasicDBObject();
            fallbackWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
            fallbackWhere.append("tenant", tenant);

            List<DBObject> fallbackPipe = buildItemAggregationPipeline(fallbackWhere);
            List<Item> allDependentItems = executeItemAggregation(fallbackPipe, teamContainerIds, sessionBoardIds);
            LOGGER.debug("Fetched {} dependent items from database", allDependentItems.size());

            // Filter items that are not linked to solution boards and have active session boards
            dependencyItems = allDependentItems.stream()
                    .filter(item -> {
                        LOGGER.debug("Processing item: {} with sessionBoards: {}",
                                item.getId(),
                                item.getSessionBoards() != null ? item.getSessionBoards().size() : "null");

                        // Both conditions for exclusion
                        if (PropertyValidator.isValid(item.getSolutionBoard())) {
                            LOGGER.debug("Item {} has solution board, excluding", item.getId());
                            return false;
                        }

                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                            // Check if at least one session board is active
                            boolean hasActiveSessionBoard = item.getSessionBoards().stream()
                                    .anyMatch(sessionBoard -> {
                                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
                                            boolean isActive = activeSessionBoardIds.contains(sessionBoard.getId());
                                            LOGGER.debug("Session board {} for item {} is active: {}",
                                                    sessionBoard.getId(), item.getId(), isActive);
                                            return isActive;
                                        }
                                        return false;
                                    });

                            if (hasActiveSessionBoard) {
                                LOGGER.debug("Item {} has active session board, including", item.getId());
                                return true;
                            } else {
                                LOGGER.debug("Item {} has no active session boards, excluding", item.getId());
                                return false;
                            }
                        }

                        LOGGER.debug("Item {} has no session boards, excluding", item.getId());
                        return false;
                    })
                    .collect(Collectors.toList());

            LOGGER.debug("Filtered to {} dependent items without solution boards and with active session boards", dependencyItems.size());
        }
        // This is the third fetch of the same ids, now with the flag false. It replaces the list,
        // and entries for the same ids in sessionBoardMap and sessionMap are overwritten.
        sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant, false);
        sessionBoards.stream()
                .map(SessionBoard::getSession)
                .filter(PropertyValidator::isValid)
                .forEach(session -> {
                    if (PropertyValidator.isValid(session.getId())) {
                        sessionIds.add(session.getId());
                        sessionMap.put(session.getId(), session);
                    }
                });
        sessionBoards.stream().forEach(sessionBoard -> {
            sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
        });

        // split("::")[0] keeps the text before the first separator, so "EP-1::abc" yields "EP-1".
        // The set removes repeats when one epic has several sessions.
        if (!epicKeyWithSessionIdMap.isEmpty()) {
            Set<String> epicKeys = epicKeyWithSessionIdMap.keySet().stream()
                    .map(key -> key.split("::")[0])
                    .collect(Collectors.toSet());
            BasicDBObject epicItemsWhere = new BasicDBObject();
            epicItemsWhere.append("jiraKey", new BasicDBObject("$in", epicKeys));
            epicItemsWhere.append("tenant", tenant);
            List<DBObject> epicItemsPipe = buildItemAggregationPipeline(epicItemsWhere);
            List<Item> epicItems = executeItemAggregation(epicItemsPipe, teamContainerIds, sessionBoardIds);
            if (PropertyValidator.isValid(epicItems)) {
                for (Item epicItem : epicItems) {
                    // dependentItemsMap mixes two kinds of key. Epic items are stored under their
                    // Jira key here, and dependency items under their item id at 806. Lookups at
                    // 977 and 1113 try the dependency entry's own key first, then its
                    // targetItemId, so either kind can match. If an item id equals some Jira key,
                    // the later put replaces the earlier one.
                    dependentItemsMap.put(epicItem.getJiraKey(), epicItem);
                    if (PropertyValidator.isValid(epicItem.getSessionBoards())) {
                        // The session of the item's first board forms the key. An item whose first
                        // board is not in sessionBoardMap gets no key here.
                        SessionBoard sessionBoard = sessionBoardMap.get(epicItem.getSessionBoards().get(0).getId());
                        if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                            TfsItemKey tfsItemKey = new TfsItemKey(epicItem.getJiraKey(), sessionBoard.getSession().getId());
                            dependentItemWithJiraKey.put(tfsItemKey, epicItem);
                        }
                    }
                }
            }

        }

        LOGGER.debug("Dependent items found: {}", dependencyItems.size());
        if (PropertyValidator.isValid(dependencyItems)) {
            for (Item dependencyItem : dependencyItems) {
                dependentItemsMap.put(dependencyItem.getId(), dependencyItem);
                if (PropertyValidator.isValid(dependencyItem.getSessionBoards())) {
                    SessionBoard sessionBoard = sessionBoardMap.get(dependencyItem.getSessionBoards().get(0).getId());
                    if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
                        TfsItemKey tfsItemKey = new TfsItemKey(dependencyItem.getJiraKey(), sessionBoard.getSession().getId());
                        dependentItemWithJiraKey.put(tfsItemKey, dependencyItem);
                    }
                }
                // Sessions from the dependency items' solution boards are added, so the epic query
                // at 857 also covers them.
                if (PropertyValidator.isValid(dependencyItem.getSolutionBoard())) {
                    SolutionBoard solutionBoard = dependencyItem.getSolutionBoard();
                    if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                        for (String piSession : solutionBoard.getPiSessions()) {
                            if (PropertyValidator.isValid(piSession)) {
                                solutionBoardsLinkedSessions.add(piSession);
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(dependencyItem.getFields()) && dependencyItem.getFields().containsKey("allSolutionBoards")) {
                    List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) dependencyItem.getFields().get("allSolutionBoards");
                    if (PropertyValidator.isValid(additionalSolutionBoards)) {
                        for (SolutionBoard solutionBoard : additionalSolutionBoards) {
                            if (PropertyValidator.isValid(solutionBoard.getPiSessions())) {
                                for (String piSession : solutionBoard.getPiSessions()) {
                                    if (PropertyValidator.isValid(piSession)) {
                                        solutionBoardsLinkedSessions.add(piSession);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Step 10: Fetch container details
        if (!teamContainerIds.isEmpty()) {
            teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
        }

        for (TeamContainer teamContainer : teamContainerMap.values()) {
            Container container = teamContainer.getContainer();
            if (PropertyValidator.isValid(container)) {
                containerMap.put(container.getId(), container);
            }
        }

        long epicSolutionStart = System.currentTimeMillis();
        LOGGER.debug("Building epic features and linked solution boards for epic items");
        Map<String, Set<String>> epicLinkedSolutionBoardsMap = new HashMap<>();
        Map<String, Container> epicLinkedContainersMap = new HashMap<>();
        Map<String, List<String>> epicKeyToContainerIds = new HashMap<>();
        if (PropertyValidator.isValid(solutionBoardsLinkedSessions)) {
            Criteria additionalEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
            Query additionalEpicQuery = Query.query(additionalEpicCriteria);
            additionalEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
            // epicFeatures now holds rows from both queries. Rows read twice rewrite the same map
            // keys with equal values.
            epicFeatures.addAll(mongoTemplate.find(additionalEpicQuery, EpicFeature.class));
            Map<String, String> featureWithEpicMap = new HashMap<>();
            for (EpicFeature epicFeature : epicFeatures) {
                if (PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
                    String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
                    epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
                }
                if (PropertyValidator.isValid(epicFeature.getFeatureId())) {
                    // When a feature sits under several epics, the last row read decides its epic.
                    featureWithEpicMap.put(epicFeature.getFeatureId(), epicFeature.getEpicKey());
                }
                if (PropertyValidator.isValid(epicFeature.getSolutionBoardId())) {
                    epicLinkedSolutionBoardsMap.computeIfAbsent(epicFeature.getEpicKey(), k -> new HashSet<>()).add(epicFeature.getSolutionBoardId());
                }
            }
            if (!featureWithEpicMap.isEmpty()) {
                List<ObjectId> featureWithEpicObjIds = featureWithEpicMap.keySet().stream()
                        .filter(PropertyValidator::isValid)
                        .filter(ObjectId::isValid)
                        .map(ObjectId::new).collect(Collectors.toList());
                BasicDBObject featureItemsWhere = new BasicDBObject();
                featureItemsWhere.append("_id", new BasicDBObject("$in", featureWithEpicObjIds));
                featureItemsWhere.append("tenant", tenant);
                List<DBObject> featureItemsPipe = buildItemAggregationPipeline(featureItemsWhere);
                List<Item> featureItems = executeItemAggregation(featureItemsPipe, teamContainerIds, sessionBoardIds);
                teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
                for (Item featureItem : featureItems) {
                    String epicKey = featureWithEpicMap.get(featureItem.getId());
                    if (PropertyValidator.isValid(epicKey) && PropertyValidator.isValid(featureItem.getTeamContainers())) {
                        for (TeamContainer teamContainer : featureItem.getTeamContainers()) {
                            TeamContainer fetchedTeamContainer = teamContainerMap.get(teamContainer.getId());
                            if (PropertyValidator.isValid(fetchedTeamContainer) && PropertyValidator.isValid(fetchedTeamContainer.getContainer()) && PropertyValidator.isValid(fetchedTeamContainer.getContainer().getId())) {
                                String containerId = fetchedTeamContainer.getContainer().getId();
                                // One epic collects the containers of all its features' team
                                // containers. Repeats are allowed; only the best one is used at
                                // 937.
                                epicKeyToContainerIds.computeIfAbsent(epicKey, k -> new ArrayList<>()).add(containerId);
                                containerIds.add(containerId);
                            }
                        }
                    }
                }
            }
            List<ObjectId> solutionBoardLinkedSessionIdObjs = solutionBoardsLinkedSessions.stream()
                    .filter(PropertyValidator::isValid)
                    .filter(ObjectId::isValid)
                    .map(ObjectId::new).collect(Collectors.toList());
            Criteria additionalSessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIdObjs).and("tenant").is(tenant);
            Query additionalSessionQuery = Query.query(additionalSessionCriteria);
            additionalSessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
            sessions.addAll(mongoTemplate.find(additionalSessionQuery, Session.class));
            activeSolutionLinkedBoardIds.addAll(sessions.stream().map(Session::getActiveSessionBoard)
                    .distinct().collect(Collectors.toList()));
        }
        long epicSolutionEnd = System.currentTimeMillis();
        LOGGER.debug("Built epic features and linked solution boards in {} ms", epicSolutionEnd - epicSolutionStart);

        for (Session session : sessions) {
            if (PropertyValidator.isValid(session.getId())) {
                sessionMap.put(session.getId(), session);
            }
        }

        // Step 11: Fetch containers
        Criteria containerCriteria = Criteria.where("_id").in(containerIds).and("tenant").is(tenant);
        Query containerQuery = Query.query(containerCriteria);
        containerQuery.fields().include("_id").include("label").include("sequence").include("endDate");
        List<Container> containers = mongoTemplate.find(containerQuery, Container.class);

        if (PropertyValidator.isValid(containers)) {
            for (Container container : containers) {
                containerMap.put(container.getId(), container);
            }
        }

        if (PropertyValidator.isValid(epicKeyToContainerIds)) {
            for (Map.Entry<String, List<String>> entry : epicKeyToContainerIds.entrySet()) {
                String epicKey = entry.getKey();
                List<String> ids = entry.getValue();

                if (PropertyValidator.isValid(ids)) {
                    // For each epic, the container with the greatest sequence wins. Stream.max
                    // keeps the earlier element on ties, so sequences 3, 7, 7 pick the first 7.
                    // The winner's end date becomes the epic's date in itemWithDatesMap and is
                    // read by the enrich calls in step 12.
                    Container best = ids.stream()
                            .map(containerMap::get)
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())))
                            .orElse(null);

                    if (PropertyValidator.isValid(best)) {
                        itemWithDatesMap.put(epicKey, best.getEndDate());
                        epicLinkedContainersMap.put(epicKey, best);
                    }
                }
            }
        }

        long dependenciesEnrichStart = System.currentTimeMillis();
        // Step 12: Enrich the dependencies of each PI board
        for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
            Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
            if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                String boardSessionId = piBoardWithDependenciesMap.get("boardSessionId").toString();
                Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> itemEntry = iterator.next();
                    String itemId = itemEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                    // A solution-only placeholder is swapped for the ALM dependency map of the
                    // same target item, but only when both sit on the same session board. The ALM
                    // map is stored under its target key, and dependencyMap then points at it for
                    // the checks below.
                    if (dependencyMap.containsKey("isSolutionOnly") && PropertyValidator.isValid(dependencyMap.get("targetItemId")) && PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        String sessionBoardId = (String) dependencyMap.get("sessionBoardId");
                        if (PropertyValidator.isValid(targetItemId) && PropertyValidator.isValid(sessionBoardId) && almDependenciesMap.containsKey(targetItemId)) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) almDependenciesMap.get(targetItemId);
                            String fetchedSessionBoardId = (String) fetchedDependencyMap.get("sessionBoardId");
                            if (PropertyValidator.isValid(fetchedSessionBoardId) && fetchedSessionBoardId.equalsIgnoreCase(sessionBoardId)) {
                                if (PropertyValidator.isValid(fetchedDependencyMap.get("targetKey"))) {
                                    itemWithDependencies.put(fetchedDependencyMap.get("targetKey").toString(), fetchedDependencyMap);
                                    dependencyMap = fetchedDependencyMap;
                                }
                            }
                        }
                    }
                    // The item is looked up by the entry key first, then by the dependency's
                    // targetItemId.
                    Item item = dependentItemsMap.get(itemId);
                    if (!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        item = dependentItemsMap.get(targetItemId);
                    }
                    // A dependency whose source session differs from this board's session is
                    // dropped from this board.
                    if (PropertyValidator.isValid(dependencyMap.get("sourceSessionId"))) {
                        String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                        if (PropertyValidator.isValid(sourceSessionId) && !sourceSessionId.equalsIgnoreCase(boardSessionId)) {
                            LOGGER.debug("Dependency id :{} does not belong to session id: {}, removing it.", dependencyMap.get("dependencyId").toString(), boardSessionId);
                            iterator.remove();
                            continue;
                        }
                    }
                    if (PropertyValidator.isValid(item)) {
                        // Every dependency map reaching here must carry "linkOrigin", "linkType"
                        // and "dependencyId". toString on a missing value throws
                        // NullPointerException.
                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && PropertyValidator.isValid(dependencyMap.get("targetTeamContainerId")) && !PropertyValidator.isValid(item.getTeamContainers()) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                            String targetItemId = dependencyMap.get("targetItemId").toString();
                            // An item with no team containers takes the ALM dependency map for the
                            // same target, and the entry's value is replaced in place.
                            if (targetItemId.equalsIgnoreCase(item.getId()) && !PropertyValidator.isValid(item.getTeamContainers()) && almDependenciesMap.containsKey(targetItemId)) {
                                Map<String, Object> newMap = (Map<String, Object>) almDependenciesMap.get(targetItemId);
                                if (newMap != null) {
                                    itemEntry.setValue(newMap);
                                    dependencyMap = newMap;
                                }
                            }
                        }
                        // First branch: a solution-only flag is cleared when the item's first
                        // board is in this board's session. Second: ALM links whose item has no
                        // boards are archived. Third: items whose first board is in another
                        // session are archived. The archived ones are recorded as missing.
                        if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && dependencyMap.containsKey("isSolutionOnly")) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                            if (PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(sessionBoardObj.getSession()) && boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
                                dependencyMap.remove("isSolutionOnly");
                            }
                        } else if (!PropertyValidator.isValid(item.getSessionBoards()) && !dependencyMap.containsKey("isSolutionOnly") && "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                            dependencyMap.put("isArchive", true);
                            dependencyMap.put("dependencyType", "");
                            String dependencyId = dependencyMap.get("dependencyId").toString();
                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                            missingItems.put(jiraItemKey, dependencyMap);
                        } else if (PropertyValidator.isValid(item.getSessionBoards())) {
                            String sessionBoardId = item.getSessionBoards().get(0).getId();
                            SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                            if (PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(sessionBoardObj.getSession()) && !boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
                                dependencyMap.put("isArchive", true);
                                dependencyMap.put("dependencyType", "");
                                String dependencyId = dependencyMap.get("dependencyId").toString();
                                JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                missingItems.put(jiraItemKey, dependencyMap);
                            }
                        }
                        // A reverse link stays only when the item still carries an ItemLink with
                        // that dependency id.
                        if (dependencyMap.containsKey("reverseLink")) {
                            // "reverseLink" must hold a Boolean. A null value throws on unboxing.
                            boolean reverseLink = (boolean) dependencyMap.get("reverseLink");
                            if (reverseLink) {
                                LOGGER.debug("Found reverse link for item with ID: {}", itemId);
                                String dependencyId = (String) dependencyMap.get("dependencyId");
                                if (!PropertyValidator.isValid(item.getItemLinks())) {
                                    LOGGER.debug("Dependency ID :{} is not valid for item with ID: {}", dependencyId, itemId);
                                    iterator.remove();
                                    continue;
                                } else {
                                    ItemLink itemLink = item.getItemLinks().stream()
                                            .filter(l -> dependencyId.equals(l.getId()))
                                            .findFirst()
                                            .orElse(null);

                                    if (itemLink == null) {
                                        iterator.remove();
                                        LOGGER.debug("ItemLink with ID :{} not found, removing it from dependencies list", dependencyId);
                                        continue;
                                    }
                                }
                            }
                        }
                        // Board-level source fields are copied onto every dependency. Status is
                        // copied only when present, while date, icon and URL are always written,
                        // even as null.
                        if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("sourceStatus"))) {
                            dependencyMap.put("sourceStatus", piBoardWithDependenciesMap.get("sourceStatus"));
                            dependencyMap.put("sourceStatusCategory", piBoardWithDependenciesMap.get("sourceStatusCategory"));
                        }
                        dependencyMap.put("targetDate", piBoardWithDependenciesMap.get("targetDate"));
                        dependencyMap.put("sourceIcon", piBoardWithDependenciesMap.get("sourceIcon"));
                        dependencyMap.put("sourceTfsUrl", piBoardWithDependenciesMap.get("sourceTfsUrl"));

                        enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                    } else {
                        // The item is not found. Links whose linkType is "kendis" are dropped.
                        // Links whose origin is "alm" are kept, marked archived and recorded as
                        // missing.
                        LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in pi boards", itemId);
                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                            iterator.remove();
                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                            String dependencyId = dependencyMap.get("dependencyId").toString();
                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                            dependencyMap.put("isArchive", true);
                            dependencyMap.put("dependencyType", "");
                            missingItems.put(jiraItemKey, dependencyMap);
                            enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                        }
                    }
                }
            }
        }
        long dependenciesEnrichEnd = System.currentTimeMillis();
        LOGGER.debug("Dependencies enriched in {} ms", dependenciesEnrichEnd - dependenciesEnrichStart);

        // The values here are the same map objects held in the board maps.
        if (!missingItems.isEmpty()) {
            LOGGER.debug("Missing Items size :{}", missingItems.size());
            fetchJiraMissingItems(missingItems);
        }

        // Builds one view per solution board. Each holds its PI boards keyed by board id, plus
        // "boardTitle" and "acrossBoardDependencies".
        if (PropertyValidator.isValid(solutionBoards)) {
            long solutionBoardsStart = System.currentTimeMillis();
            for (Map.Entry<String, Set<String>> entry : solutionBoardWithPiBoard.entrySet()) {
                String solutionBoardId = entry.getKey();
                Set<String> piBoards = entry.getValue();
                Map<String, Object> piBoardWithDependencies = new HashMap<>();
                Map<String, Object> acrossBoardDependencies = new HashMap<>();
                if (PropertyValidator.isValid(piBoards)) {
                    for (String piBoard : piBoards) {
                        Map<String, Object> piBoardMap = findBoardDataBySessionBoardId(boardWithDependenciesMap, piBoard, solutionBoardId);
                        if (PropertyValidator.isValid(piBoardMap)) {
                            // Copy the board map, copying nested maps one level deep
                            Map<String, Object> copiedMap = new HashMap<>();
                            for (Map.Entry<String, Object> piBoardEntry : piBoardMap.entrySet()) {
                                String key = piBoardEntry.getKey();
                                Object value = piBoardEntry.getValue();
                                // For nested maps, create a new HashMap with the same entries
                                if (value instanceof Map) {
                                    Map<String, Object> innerMap = new HashMap<>((Map<String, Object>) value);
                                    copiedMap.put(key, innerMap);
                                } else {
                                    copiedMap.put(key, value);
                                }
                            }
                            piBoardWithDependencies.put(piBoard, copiedMap);
                            Map<String, Object> itemWithDependencies = (Map<String, Object>) copiedMap.get("dependencies");
                            String boardSessionId = (String) copiedMap.get("boardSessionId");
                            Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> itemEntry = iterator.next();
                                String itemId = itemEntry.getKey();
                                Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                                Session epicLinkedSession = null;
                                Item item = dependentItemsMap.get(itemId);
                                String sourceKey = (String) dependencyMap.get("sourceKey");
                                // A dependency from an epic is dropped when that epic is linked to
                                // solution boards that do not include this one.
                                if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(sourceKey)) {
                                    Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(sourceKey);
                                    if (PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardId)) {
                                        LOGGER.debug("Removing sourceKey :{} epic from dependencies as it is not linked to solution board with ID :{}", sourceKey, solutionBoardId);
                                        iterator.remove();
                                        continue;
                                    }
                                }
                                if (!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
                                    String targetItemId = (String) dependencyMap.get("targetItemId");
                                    item = dependentItemsMap.get(targetItemId);
                                }
                                String targetKey = null;
                                if (PropertyValidator.isValid(dependencyMap.get("targetKey"))) {
                                    targetKey = (String) dependencyMap.get("targetKey");
                                    String epicLinkedSessionId = null;
                                    // This takes the first composite key of the form
                                    // "targetKey::sessionId". HashMap iteration order is
                                    // unspecified, so when one epic sits in several sessions,
                                    // which session supplies the board title is not fixed.
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey + "::")) {
                                            epicLinkedSessionId = epicEntry.getValue();
                                            break;
                                        }
                                    }
                                    if (PropertyValidator.isValid(epicLinkedSessionId)) {
                                        epicLinkedSession = sessionMap.get(epicLinkedSessionId);
                                    }
                                } else if (PropertyValidator.isValid(item)) {
                                    targetKey = item.getJiraKey();
                                    String epicLinkedSessionId = null;
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey + "::")) {
                                            epicLinkedSessionId = epicEntry.getValue();
                                            break;
                                        }
                                    }
                                    if (PropertyValidator.isValid(epicLinkedSessionId)) {
                                        epicLinkedSession = sessionMap.get(epicLinkedSessionId);
                                    }
                                }
                                if (PropertyValidator.isValid(epicLinkedSession)) {
                                    dependencyMap.put("targetBoardTitle", epicLinkedSession.getTitle());
                                }
                                // An archived, non-solution-only link survives only when its item
                                // can be placed on a board of this solution. Otherwise it is
                                // removed, or it is recorded as missing.
                                if (dependencyMap.containsKey("isArchive") && !dependencyMap.containsKey("isSolutionOnly")) {
                                    boolean isEpicLinkedSolutionBoard = false;
                                    for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
                                        if (epicEntry.getKey().startsWith(targetKey + "::")) {
                                            isEpicLinkedSolutionBoard = true;
                                            break;
                                        }
                                    }
                                    if (!isEpicLinkedSolutionBoard) {
                                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                                            LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
                                            iterator.remove();
                                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
                                            String piBoardId = dependencyMap.get("sessionBoardId").toString();
                                            if (!PropertyValidator.isValid(item)) {
                                                // Values of allSolutionBoardsWithPiSessions are
                                                // session ids, matching the second half of the keys
                                                // built at 794 and 810. The last match wins.
                                                Set<String> solutionLinkedpiBoards = allSolutionBoardsWithPiSessions.get(solutionBoardId);
                                                for (String solutionLinkedpiBoard : solutionLinkedpiBoards) {
                                                    TfsItemKey tfsItemKey = new TfsItemKey(targetKey, solutionLinkedpiBoard);
                                                    if (dependentItemWithJiraKey.containsKey(tfsItemKey)) {
                                                        item = dependentItemWithJiraKey.get(tfsItemKey);
                                                    }
                                                }
                                            }
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
                                                String sessionBoardId = item.getSessionBoards().get(0).getId();
                                                SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
                                                if (PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(piBoardId) && piBoardId.equalsIgnoreCase(sessionBoardObj.getId())) {
                                                    dependencyMap.remove("isArchive");
                                                    enrichJiraDependencyMap(item, new HashMap<>(dependencyMap), itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
                                                    continue;
                                                } else if (PropertyValidator.isValid(sessionBoardObj) && sessionBoardIds.contains(sessionBoardObj.getId())) {
                                                    Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
                                                    if (PropertyValidator.isValid(piSessions) && piSessions.contains(sessionBoardObj.getSession().getId()) && sessionBoardObj.getSession().getActiveSessionBoard().equalsIgnoreCase(item.getSessionBoards().get(0).getId()) && !boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
                                                        Map<String, Object> acrossBoardDependency = new HashMap<>(dependencyMap);
                                                        acrossBoardDependency.remove("isArchive");
                                                        enrichJiraAcrossBoardDependency(sessionBoardObj.getSession(), acrossBoardDependency, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                        itemEntry.setValue(acrossBoardDependency);
                                                        continue;
                                                    }
                                                }
                                            }
                                            // A link that reached this line and was not placed is
                                            // marked archived and recorded as missing.
                                            String dependencyId = dependencyMap.get("dependencyId").toString();
                                            JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                            dependencyMap.put("isArchive", true);
                                            dependencyMap.put("dependencyType", "");
                                            missingItems.put(jiraItemKey, dependencyMap);
                                        }
                                    }
                                } else {
                                    if (PropertyValidator.isValid(item)) {
                                        if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(targetSessionId) && targetSessionId.equalsIgnoreCase(boardSessionId)) {
                                                // A link whose target session is this board's
                                                // session stays on this board unchanged.
                                                continue;
                                            }
                                        }
                                        // The target's board is taken from the epic's session when
                                        // known, otherwise from the item's first board. A board
                                        // other than this PI board makes it an across-board link.
                                        if ((PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) || epicLinkedSession != null) {
                                            if (PropertyValidator.isValid(epicLinkedSession)) {
                                                if (!epicLinkedSession.getActiveSessionBoard().equalsIgnoreCase(piBoard)) {
                                                    enrichJiraAcrossBoardDependency(epicLinkedSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                    continue;
                                                }
                                            } else {
                                                if (PropertyValidator.isValid(item.getSessionBoards())) {
                                                    String sessionBoardId = item.getSessionBoards().get(0).getId();
                                                    SessionBoard sessionBoard = sessionBoardMap.get(sessionBoardId);
                                                    if (PropertyValidator.isValid(sessionBoard)) {
                                                        sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
                                                        if (!sessionBoard.getId().equalsIgnoreCase(piBoard)) {
                                                            enrichJiraAcrossBoardDependency(sessionBoard.getSession(), dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
                                                Session targetSession = sessionMap.get(targetSessionId);
                                                enrichJiraAcrossBoardDependency(targetSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                            }
                                        }
                                    } else {
                                        if (PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
                                            String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
                                            String targetSessionId = (String) dependencyMap.get("targetSessionId");
                                            if (PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
                                                Session targetSession = sessionMap.get(targetSessionId);
                                                enrichJiraAcrossBoardDependency(targetSession, dependencyMap, item, itemWithDatesMap, items, containerMap, piBoardMap, acrossBoardDependencies, iterator, itemId, itemEntry, epicLinkedContainersMap, sessionMap, tenant, teamContainerMap);
                                                continue;
                                            }
                                        }
                                        LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in solution boards", itemId);
                                        if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
                                            boolean isItemLinkedSessionWithinSession = false;
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
                                                SessionBoard sessionBoard = item.getSessionBoards().get(0);
                                                Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
                                                if (PropertyValidator.isValid(solutionLinkedSessionIds)) {
                                                    if (solutionLinkedSessionIds.contains(sessionBoard.getId())) {
                                                        isItemLinkedSessionWithinSession = true;
                                                    }
                                                }
                                            }
                                            if (!isItemLinkedSessionWithinSession) {
                                                LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
                                                iterator.remove();
                                            }
                                        } else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
                                            boolean isItemLinkedSessionWithinSession = false;
                                            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
                                                SessionBoard sessionBoard = item.getSessionBoards().get(0);
                                                Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
                                                if (PropertyValidator.isValid(solutionLinkedSessionIds)) {
                                                    if (solutionLinkedSessionIds.contains(sessionBoard.getId())) {
                                                        isItemLinkedSessionWithinSession = true;
                                                    }
                                                }
                                            }
                                            if (!isItemLinkedSessionWithinSession) {
                                                if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
                                                    String dependencyId = dependencyMap.get("dependencyId").toString();
                                                    JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraKey);
                                                    dependencyMap.put("isArchive", true);
                                                    dependencyMap.put("dependencyType", "");
                                                    missingItems.put(jiraItemKey, dependencyMap);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This is always found, because the keys of solutionBoardWithPiBoard come only
                    // from solutionBoards at 406.
                    SolutionBoard solutionBoard = solutionBoards.stream().filter(s -> s.getId().equals(solutionBoardId)).findFirst().get();
                    piBoardWithDependencies.put("boardTitle", solutionBoard.getTitle());
                    // Filled by the enrichJiraAcrossBoardDependency calls above, which receive
                    // this map.
                    piBoardWithDependencies.put("acrossBoardDependencies", acrossBoardDependencies);
                    solutionBoardWithDependenciesMap.put(solutionBoardId, piBoardWithDependencies);
                }
            }
            long solutionBoardsEnd = System.currentTimeMillis();
            LOGGER.debug("Processed solution boards in {} ms", solutionBoardsEnd - solutionBoardsStart);
        }

        long solutionBoardWithDependenciesStart = System.currentTimeMillis();
        // Consolidate the dependencies within each solution board
        for (Object solutionBoardWithDependencies : solutionBoardWithDependenciesMap.values()) {
            Map<String, Object> solutionBoardDependenciesMap = (Map<String, Object>) solutionBoardWithDependencies;
            Map<String, Object> acrossBoardDependencies = (Map<String, Object>) solutionBoardDependenciesMap.get("acrossBoardDependencies");
            if (PropertyValidator.isValid(acrossBoardDependencies)) {
                for (Map.Entry<String, Object> entry : solutionBoardDependenciesMap.entrySet()) {
                    // Only keys that look like a 24-character hex ObjectId are PI board entries.
                    // The same map also holds "boardTitle" and "acrossBoardDependencies", whose
                    // values are not board maps and must not be cast as one.
                    if (entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
                        Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
                        if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                            Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                            Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> itemEntry = iterator.next();
                                String itemId = itemEntry.getKey();
                                Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
                                String targetKey = null;
                                if (PropertyValidator.isValid(dependencyMap.get("targetKey"))) {
                                    targetKey = (String) dependencyMap.get("targetKey");
                                }
                                // A link already listed as across-board is removed from its PI
                                // board, matched by item id or by target key, so it appears only
                                // once.
                                if (acrossBoardDependencies.containsKey(itemId) || acrossBoardDependencies.containsKey(targetKey)) {
                                    iterator.remove();
                                    LOGGER.debug("Found item id :{} in acrossBoardDependencies list, removing it against pi board", itemId);
                                }
                            }
                        }
                    }
                }
            }
            for (Map.Entry<String, Object> solutionBoardEntry : solutionBoardWithDependenciesMap.entrySet()) {
                Map<String, Object> solutionBoardEntryVal = (Map<String, Object>) solutionBoardEntry.getValue();
                for (Map.Entry<String, Object> entry : solutionBoardEntryVal.entrySet()) {
                    if (entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
                        Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
                        Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                        Map<String, Object> consolidatedDependencies = new HashMap<>();
                        for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
                            String dependencyKey = dependencyEntry.getKey();
                            Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
                            String targetKey = (String) dependencyMap.get("targetKey");
                            if (PropertyValidator.isValid(targetKey)) {
                                if (PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(targetKey)) {
                                    Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(targetKey);
                                    if (PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardEntry.getKey())) {
                                        dependencyMap.put("isArchive", true);
                                    }
                                }
                                if (!consolidatedDependencies.containsKey(targetKey)) {
                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                } else {
                                    Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
                                    // Check if sessionBoardId values are the same
                                    String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
                                    String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");
                                    String fetchedType = String.valueOf(existingDependency.get("type"));
                                    String depType = String.valueOf(dependencyMap.get("type"));
                                    boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                                    boolean isFetchedDep = !isFetchedRelated;
                                    boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                                    boolean isDepDep = !isDepRelated;
                                    if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                        // The first entry for a target key is kept under that key.
                                        // A second entry whose category differs ("Relates to"
                                        // against anything else) is kept beside it under the key
                                        // plus "R". For example, "EP-1" holds a blocking link and
                                        // "EP-1R" holds a "Relates to" link. A later entry of a
                                        // differing category replaces what is under the "R" key.
                                        consolidatedDependencies.put(targetKey + "R", dependencyMap);
                                    } else {

                                        // Same session board on both entries. A non-archived entry
                                        // beats an archived one. When neither is archived, the
                                        // "kendis" origin beats "alm". In every other case the
                                        // entry already stored stays.
                                        if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
                                            // If sessionBoardId is the same, check isArchive condition
                                            boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                            boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);

                                            // Only replace if the new one doesn't have isArchive=true
                                            if (isArchiveNew && !isArchiveExisting) {
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                                LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                            } else if (isArchiveExisting && !isArchiveNew) {
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                            } else if (!isArchiveNew && !isArchiveExisting) {
                                                String newOrigin = (String) dependencyMap.get("linkOrigin");
                                                String oldOrigin = (String) existingDependency.get("linkOrigin");
                                                if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, existingDependency);
                                                    // keep existing (kendis)
                                                } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                                    // keep new (kendis)
                                                }
                                            }
                                            // Otherwise keep existing dependency
                                        } else {
                                            // If sessionBoardId is different, prioritize the one with matching original key
                                            if (entry.getKey().equalsIgnoreCase(existingSessionBoardId)) {
                                                // Existing dependency belongs to the same PI board entry
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                            } else if (entry.getKey().equalsIgnoreCase(newSessionBoardId)) {
                                                // New dependency belongs to the same PI board entry
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                LOGGER.debug("Keeping new dependency for targetKey: {} as it belongs to the same solution board", targetKey);
                                            } else {
                                                // Neither matches original, use default logic
                                                boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                                boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
                                                String newOrigin = (String) dependencyMap.get("linkOrigin");
                                                String oldOrigin = (String) existingDependency.get("linkOrigin");
                                                if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, existingDependency);
                                                    // keep existing (kendis)
                                                } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                    consolidatedDependencies.put(targetKey, dependencyMap);
                                                    // keep new (kendis)
                                                } else {
                                                    if (isArchiveNew && !isArchiveExisting) {
                                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                                        LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                                    } else if (isArchiveExisting && !isArchiveNew) {
                                                        consolidatedDependencies.put(targetKey, existingDependency);
                                                        LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Handle items without targetKey
                                String targetItemId = (String) dependencyMap.get("targetItemId");
                                if (PropertyValidator.isValid(targetItemId)) {
                                    if (!consolidatedDependencies.containsKey(targetItemId)) {
                                        consolidatedDependencies.put(targetItemId, dependencyMap);
                                    } else {
                                        LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
                                    }
                                } else {
                                    // Use original key if no targetKey or targetItemId
                                    consolidatedDependencies.put(dependencyKey, dependencyMap);
                                }
                            }
                        }
                        piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
                    }
                }
            }
        }
        long solutionBoardWithDependenciesEnd = System.currentTimeMillis();
        LOGGER.debug("Consolidated dependencies for solution boards in {} ms", solutionBoardWithDependenciesEnd - solutionBoardWithDependenciesStart);

        // Also consolidate dependencies in boardWithDependenciesMap
        for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
            Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
            if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
                Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
                Map<String, Object> consolidatedDependencies = new HashMap<>();
                for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
                    String dependencyKey = dependencyEntry.getKey();
                    Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
                    String targetKey = (String) dependencyMap.get("targetKey");
                    String sourceKey = (String) dependencyMap.get("sourceKey");
                    if (PropertyValidator.isValid(targetKey)) {
                        if (!consolidatedDependencies.containsKey(targetKey)) {
                            consolidatedDependencies.put(targetKey, dependencyMap);
                        } else {
                            LOGGER.debug("Removing duplicate dependency for targetKey: {}", targetKey);
                            Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
                            String fetchedType = String.valueOf(existingDependency.get("type"));
                            String depType = String.valueOf(dependencyMap.get("type"));
                            boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                            boolean isFetchedDep = !isFetchedRelated;
                            boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                            boolean isDepDep = !isDepRelated;
                            if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                consolidatedDependencies.put(targetKey + "R", dependencyMap);
                            } else {

                                // Check if sessionBoardId values are the same
                                String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
                                String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");

                                if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
                                    boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
                                    boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);

                                    if (!isSolutionNew && isSolutionExisting) {
                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                    } else {
                                        // If sessionBoardId is the same, check isArchive condition
                                        boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
                                        boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);

                                        // Only replace if the new one doesn't have isArchive=true
                                        if (isArchiveNew && !isArchiveExisting) {
                                            consolidatedDependencies.put(targetKey, existingDependency);
                                            LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
                                        } else if (isArchiveExisting && !isArchiveNew) {
                                            consolidatedDependencies.put(targetKey, dependencyMap);
                                            LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
                                        } else {
                                            String newOrigin = (String) dependencyMap.get("linkOrigin");
                                            String oldOrigin = (String) existingDependency.get("linkOrigin");
                                            if ("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {
                                                consolidatedDependencies.put(targetKey, existingDependency);
                                                // keep existing (kendis)
                                            } else if ("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                                                consolidatedDependencies.put(targetKey, dependencyMap);
                                                // keep new (kendis)
                                            }
                                        }
                                    }

                                } else {
                                    boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
                                    boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);

                                    // An entry on another board replaces the stored one only when
                                    // the stored one is solution-only and the new one is not.
                                    if (!isSolutionNew && isSolutionExisting) {
                                        consolidatedDependencies.put(targetKey, dependencyMap);
                                    } else {
                                        LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only", targetKey);
                                    }
                                }
                            }
                        }
                    } else {
                        // Handle items without targetKey
                        String targetItemId = (String) dependencyMap.get("targetItemId");
                        if (PropertyValidator.isValid(targetItemId)) {
                            if (!consolidatedDependencies.containsKey(targetItemId)) {
                                consolidatedDependencies.put(targetItemId, dependencyMap);
                            } else {
                                LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
                            }
                        } else {
                            // Use original key if no targetKey or targetItemId
                            consolidatedDependencies.put(dependencyKey, dependencyMap);
                        }
                    }
                }
                piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
            }
        }

        // The solution-board view is nested one level down under its own key.
        solutionBoardWithPiBoardMap.put("solutionBoardWithDependenciesMap", solutionBoardWithDependenciesMap);

        // Step 13: Merge dependencies for the same pi board
        LOGGER.debug("Merging dependencies for the same PI board");
        long mergeStart = System.currentTimeMillis();

        LOGGER.debug("Consolidated dependencies for PI boards and solution boards in time {} ms", mergeStart - solutionBoardWithDependenciesEnd);
        Map<String, Object> mergedBoardWithDependenciesMap = mergeDependenciesForSamePiBoard(boardWithDependenciesMap);
        long mergeEnd = System.currentTimeMillis();
        LOGGER.debug("Merging completed in {} ms", mergeEnd - mergeStart);

        // Step 14: Sort board with dependencies by creation date
        LOGGER.debug("Sorting board with dependencies by creation date");
        long sortStart = System.currentTimeMillis();
        Map<String, Object> sortedBoardWithDependenciesMap = sortBoardWithDependenciesByCreationDate(mergedBoardWithDependenciesMap);
        long sortEnd = System.currentTimeMillis();
        LOGGER.debug("Sorting completed in {} ms", sortEnd - sortStart);

        // The solution view is returned only when solution boards were found. The PI-board view is
        // always returned.
        if (PropertyValidator.isValid(solutionBoards)) {
            response.put("solutionBoardWithPiBoardMap", solutionBoardWithPiBoardMap);
        }
        response.put("boardWithDependenciesMap", sortedBoardWithDependenciesMap);

        long totalTime = System.currentTimeMillis() - startTime;
        LOGGER.debug("Successfully completed fetchDependencies for Jira Key: {} in {} ms", jiraKey, totalTime);
        return response;
    }

    /**
     * Fetch and validate company by prefix
     */
    private Company fetchAndValidateCompany(String companyPrefix) throws Exception {
        LOGGER.debug("Fetching company for prefix: {}", companyPrefix);
        final Company company = companyRepository.findByUrlPrefix(companyPrefix);
        // A missing or invalid company fails the whole request with a plain Exception naming the
        // prefix.
        if (!PropertyValidator.isValid(company)) {
            String errorMsg = "Company not found for prefix: " + companyPrefix;
            LOGGER.error(errorMsg);
            throw new Exception(errorMsg);
        }

        LOGGER.debug("Found company: {} for prefix: {}", company.getId(), companyPrefix);
        return company;
    }

    /**
     * Extract TFS ID from work item data
     */
    private String extractTfsId(Map<String, Object> workItemData) throws Exception {
        if (PropertyValidator.isValid(workItemData) && workItemData.containsKey("id")) {
            // The id is stringified whatever its type, so an Integer 42 becomes "42". A key
            // present with a null value yields the text "null", not null.
            String jiraKey = String.valueOf(workItemData.get("id"));
            LOGGER.debug("Extracted TFS ID: {}", jiraKey);
            return jiraKey;
        }

        // Null when the map is invalid or has no "id"; callers must check before querying by it.
        return null;
    }

    /**
     * Fetch items for a TFS ID with eager loaded relationships
     */
    private List<Item> fetchJiraItemsForWorkItem(String jiraKey, String tenant, Set<String> teamContainerIds,
                                                    Set<String> sessionBoardIds,String jiraURL) throws Exception {

        LOGGER.debug("Fetching items for TFS ID: {} in tenant: {}", jiraKey, tenant);

        // Build match criteria for the aggregation pipeline
        BasicDBObject where = new BasicDBObject();
        where.append("jiraKey", jiraKey);

        // Each filter is added only when its value is valid; without a tenant or jiraURL the match
        // spans every tenant or every Jira instance.
        if (PropertyValidator.isValid(tenant)) {
            where.append("tenant", tenant);
        }
        if (PropertyValidator.isValid(jiraURL)) {
            // The URL is quoted so its dots and other regex characters match literally, and
            // "(/|$)" lets it match only a whole base URL or one followed by a path. For example,
            // base "host" matches "host" and "host/rest/api" but not "hostx/rest".
            String re = "^" + Pattern.quote(jiraURL) + "(/|$)";
            where.append("jiraFieldByKey.issuetype.self", new BasicDBObject("$regex", re));
        }
        // Build the aggregation pipeline
        List<DBObject> pipe = buildItemAggregationPipeline(where);

        // Execute aggregation and return results
        List<Item> items = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

        LOGGER.debug("Found {} items for TFS ID: {} with eager loaded relationships", items.size(), jiraKey);
        return items;
    }

    /**
     * Build dependencies map for a Jira item
     */
    private Map<String, Object> buildDependenciesForJiraItem(Item item, SessionBoard sessionBoard,
                                                               Map<String, Date> itemWithDatesMap, Set<String> dependencyItems,
                                                               Set<String> containerIds, Map<JiraItemKey, Object> missingItems,
                                                               String tenant, Map<String, ItemLink> itemLinkMap,
                                                               Map<String, ItemJiraDependency> itemJiraDependencyMap,
                                                               Map<String, TeamContainer> teamContainerMap,
                                                               Map<String, SessionBoard> sessionBoardMap,
                                                               Set<String> teamContainerIds,
                                                               Map<String, Object> boardWithLinkTypesMap,
                                                               Map<String, Object> almDependenciesMap,
                                                               Set<String> sessionBoardIds,
                                                               Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building dependencies for item: {} on session board: {}",
                item.getJiraKey(), sessionBoard.getId());

        // Timing here feeds only the debug log below.
        long startTime = System.currentTimeMillis();
        // ConcurrentHashMap rejects null keys and values, so neither dependency pass may put a
        // null into this map.
        Map<String, Object> itemDependenciesMap = new ConcurrentHashMap<>();
        // One set is shared by both passes: the Kendis pass runs first and the ALM pass receives
        // the same set afterwards, so reordering the calls changes what the ALM pass sees.
        Set<String> linkedJiraKeys = new HashSet<>();

        // Process Kendis dependencies
        processJiraKendisDependencies(item, itemDependenciesMap, dependencyItems, sessionBoard, linkedJiraKeys,
                containerIds, itemLinkMap, itemJiraDependencyMap, teamContainerMap,
                sessionBoardMap, tenant, teamContainerIds, boardWithLinkTypesMap, conversationMap);
        // Process ALM dependencies
        processJiraAlmDependencies(item, sessionBoard, itemDependenciesMap, dependencyItems, linkedJiraKeys,
                missingItems, tenant, itemJiraDependencyMap, teamContainerMap,
                sessionBoardMap, teamContainerIds, containerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap);

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built dependencies for item: {} in {} ms, found {} dependencies",
                item.getJiraKey(), endTime - startTime, itemDependenciesMap.size());

        return itemDependenciesMap;
    }

	/**
	 * Process Kendis dependencies for a single item
	 * 
	 * @param item The item to process
	 * @param itemDependenciesMap Map to store dependencies
	 * @param dependencyItems Set of dependency item IDs
	 * @param sessionBoard The session board
	 * @param linkedJiraKeys Set of linked Jira keys
	 * @param containerIds Set of container IDs
	 * @param itemLinkMap Map of item links
	 * @param itemJiraDependencyMap Map of Jira dependencies
	 * @param teamContainerMap Map of team containers
	 * @param sessionBoardMap Map of session boards
	 * @param tenant The tenant
	 * @param teamContainerIds Set of team container IDs
	 * @param boardWithLinkTypesMap Map of board link types
	 * @param conversationMap Map of conversations
	 * @throws Exception if processing fails
	 */
	private void processJiraKendisDependencies(Item item, Map<String, Object> itemDependenciesMap, //NOSONAR
			Set<String> dependencyItems, SessionBoard sessionBoard, Set<String> linkedJiraKeys, Set<String> containerIds,
			Map<String, ItemLink> itemLinkMap, Map<String, ItemJiraDependency> itemJiraDependencyMap,
			Map<String, TeamContainer> teamContainerMap, Map<String, SessionBoard> sessionBoardMap, String tenant,
			Set<String> teamContainerIds, Map<String, Object> boardWithLinkTypesMap,
			Map<String, Conversation> conversationMap) throws Exception {
		// Fills the caller's collections in two passes: first the item's own outgoing links, then
		// incoming links where it is the target. Every Set and Map argument is changed in place,
		// and nothing is returned. sessionBoard and its session must be non-null, because their
		// titles and ids are read without checks.
		LOGGER.debug("Processing Kendis dependencies for item: {}", item.getJiraKey());
		long startTime = System.currentTimeMillis();
		Set<String> fetchedDependencies = new HashSet<>();
		// First process outgoing links (where the item is the source)
		if (PropertyValidator.isValid(item.getItemLinks())) {
			for (ItemLink itemLinkRef : item.getItemLinks()) {
				// Get the itemLink from the map instead of fetching it individually
				ItemLink itemLink = itemLinkMap.get(itemLinkRef.getId());

				// Skip if not found in the map
				if (itemLink == null) {
					LOGGER.warn("ItemLink not found in map for ID: {}", itemLinkRef.getId());
					continue;
				}

				if (PropertyValidator.isValid(itemLink.getType())) {
					Map<String, Object> dependencyMap = new HashMap<>();
					// Populate responsible user and image
					if (PropertyValidator.isValid(itemLink.getResponsible())) {
						User responsible = itemLink.getResponsible();
						LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsible.getUserName(),
								itemLink.getId());
						dependencyMap.put("responsibleUserId", responsible.getId());
						dependencyMap.put("responsibleUserName", responsible.getUserName());
						dependencyMap.put("responsibleFullName", responsible.getFullName());
						dependencyMap.put("responsibleImage", responsible.getPicturePath());
					}

					if (PropertyValidator.isValid(itemLink.getReporter())) {
						User reporter = itemLink.getReporter();
						LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(),
								itemLink.getId());
						dependencyMap.put("reporterUserId", reporter.getId());
						dependencyMap.put("reporterUserName", reporter.getUserName());
						dependencyMap.put("reporterFullName", reporter.getFullName());
						dependencyMap.put("reporterImage", reporter.getPicturePath());
					}

					dependencyMap.put("customId", itemLink.getCustomId());
					addCommentsToDependency(dependencyMap, itemLink.getConversations(), conversationMap);
					dependencyMap.put("type", itemLink.getType());
					dependencyMap.put("targetKey", itemLink.getTargetJiraId());
					// The target key and the fetched id are recorded before the target and source
					// ids are resolved below. A link that is later skipped for lacking either id
					// still leaves its entries in linkedJiraKeys and fetchedDependencies.
					linkedJiraKeys.add(itemLink.getTargetJiraId());

					// The incoming pass reads these ids to avoid emitting a link twice, and the
					// final log reports their count.
					fetchedDependencies.add(itemLink.getId());
					dependencyMap.put("sourceTeamContainerId", itemLink.getSourceTeamContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
						teamContainerIds.add(itemLink.getSourceTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
						teamContainerIds.add(itemLink.getTargetTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getSourceContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					dependencyMap.put("targetTeamContainerId", itemLink.getTargetTeamContainerId());
					dependencyMap.put("sourceContainerId", itemLink.getSourceContainerId());
					dependencyMap.put("targetContainerId", itemLink.getTargetContainerId());
					dependencyMap.put("sessionBoardId", itemLink.getSessionBoardId());
					dependencyMap.put("sourceSessionId", itemLink.getSourceSessionId());
					dependencyMap.put("targetSessionId", itemLink.getTargetSessionId());
					dependencyMap.put("sourceKey", item.getJiraKey());
					dependencyMap.put("description", itemLink.getDescription());
					dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());
					if (PropertyValidator.isValid(itemLink.getWfStatus())) {
						dependencyMap.put("dependencyStatus", itemLink.getWfStatus().getTitle());
						dependencyMap.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
					}
					dependencyMap.put("richDescription", itemLink.getRichDescription());
					dependencyMap.put("dueDate", itemLink.getDueDate());
					dependencyMap.put("dependencyId", itemLink.getId());
					dependencyMap.put("solutionId", itemLink.getSolutionId());
					dependencyMap.put("raisedOn", itemLink.getRaisedOn());
					dependencyMap.put("linkOrigin", "kendis");
					// A user story id wins over a feature id, which wins over a plain item id. If
					// none is set, the link is dropped and its map is never stored.
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetItemId());
					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					// itemDependenciesMap is keyed by the other item's id. A later link to the
					// same item replaces the earlier entry. Both ends are added to
					// dependencyItems.
					if (PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						dependencyItems.add(dependencyMap.get("targetItemId").toString());
						dependencyItems.add(item.getId());
						itemDependenciesMap.put(dependencyMap.get("targetItemId").toString(), dependencyMap);

						if (PropertyValidator.isValid(item.getSolutionBoard())) {
							// The key is added only for solution boards. Otherwise it is absent
							// rather than false.
							dependencyMap.put("isSolutionOnly", true);
						}
						String jiraLinkType = itemLink.getType();
						// The link type may carry a direction suffix after the first dash. For
						// example, "X-IN" gives lookup key "X" and direction "IN". A type with no
						// dash is used whole as the key.
						String linkTypeId = jiraLinkType.split("-")[0];
						Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap
								.get(linkTypeId);
						if (attribute != null) {
							String id = (String) attribute.get("id");
							// A definition whose id matches the key maps "IN" to the inward name
							// with a forward arrow. Any other suffix gives the outward name with a
							// reverse arrow. With no suffix, the inward name is used and
							// arrowDirection is not set.
							if (linkTypeId.equalsIgnoreCase(id)) {
								if (jiraLinkType.split("-").length > 1) {
									String direction = jiraLinkType.split("-")[1];
									if (direction.equalsIgnoreCase("IN")) {
										String inward = (String) attribute.get("inward");
										dependencyMap.put("type", inward);
										dependencyMap.put("arrowDirection", "forward");
									} else {
										String outward = (String) attribute.get("outward");
										dependencyMap.put("type", outward);
										dependencyMap.put("arrowDirection", "reverse");
									}
								} else {
									dependencyMap.put("type", (String) attribute.get("inward"));									
								}
							} else if (id == null && PropertyValidator.isValid(attribute.get("referenceName"))) {
								if (linkTypeId.equalsIgnoreCase(attribute.get("referenceName").toString())) {
									String name = (String) attribute.get("name");
									dependencyMap.put("type", name);
								}
							}
						}
						else if (jiraLinkType.equalsIgnoreCase(linkTypeId)
								&& PropertyValidator.isValid(itemLink.getLineDirection())) {
							if ("Forward".equalsIgnoreCase(itemLink.getLineDirection())) {
								dependencyMap.put("type", jiraLinkType);
								dependencyMap.put("shouldReverse", true);
							}
						}
					
						// The type must be non-null here, because toString is called on it.
						// Matching is case-insensitive, and any type outside these six is labelled
						// "alm".
						if ("Depends On".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated With".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated By".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
							dependencyMap.put("linkType", "kendis");
						} else {
							dependencyMap.put("linkType", "alm");
						}
	
					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
					}
				}
			}
		}

		// Then process incoming links (where the item is the target)
		List<ItemLink> targetItemLinks = fetchTargetItemLinksWithAggregation(item.getId(), tenant);
		if (PropertyValidator.isValid(targetItemLinks)) {

			// Collect all conversation IDs to fetch
			Set<String> conversationIds = new HashSet<>();
			for (ItemLink link : targetItemLinks) {
				if (PropertyValidator.isValid(link.getConversations())) {
					for (Conversation c : link.getConversations()) {
						if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
							conversationIds.add(c.getId());
						}
					}
				}
			}

			if (!conversationIds.isEmpty()) {
				// conversationMap is shared with the caller. Fetched conversations are added to
				// it, and they replace any entries with the same id.
				conversationMap.putAll(fetchConversationsByIds(conversationIds));

				// Replace each link's conversations with the full objects from the map where available
				Set<String> userIds = new HashSet<>();
				// Each link's conversations are swapped for the full fetched objects. A
				// conversation that was not fetched keeps its original reference, so list order
				// and length stay the same.
				for (ItemLink link : targetItemLinks) {
					if (PropertyValidator.isValid(link.getConversations())) {
						List<Conversation> updated = new ArrayList<>();
						for (Conversation c : link.getConversations()) {
							Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())
									? conversationMap.get(c.getId())
									: null;
							if (PropertyValidator.isValid(full)) {
								if (PropertyValidator.isValid(full.getUser())
										&& PropertyValidator.isValid(full.getUser().getId())) {
									userIds.add(full.getUser().getId());
								}
								updated.add(full);
							} else {
								if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser())
										&& PropertyValidator.isValid(c.getUser().getId())) {
									userIds.add(c.getUser().getId());
								}
								updated.add(c);
							}
						}
						link.setConversations(updated);
					}
				}
			}

			for (ItemLink itemLink : targetItemLinks) {
				// An incoming link is kept only if all of these hold. Its type is set. It was not
				// already emitted by the outgoing pass with the same source key; both the id and
				// the key must match to exclude it. Any target user story id equals this item. On
				// a non-solution board, the link has no board, or the same board, or targets the
				// current session. A link on the session's active board requires the item to have
				// team containers. Its source item is not already a key in itemDependenciesMap, so
				// entries from the outgoing pass are not overwritten.
				if (PropertyValidator.isValid(itemLink.getType())
						&& (!fetchedDependencies.contains(itemLink.getId())
								|| !linkedJiraKeys.contains(itemLink.getSourceJiraId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetFeatureId())
								|| itemLink.getTargetFeatureId().equals(item.getId())
								|| !PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetItemId())
								|| itemLink.getTargetItemId().equals(item.getId())
								|| !PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (PropertyValidator.isValid(item.getSolutionBoard())
								|| !PropertyValidator.isValid(itemLink.getSessionBoardId())
								|| sessionBoard.getId().equalsIgnoreCase(itemLink.getSessionBoardId())
								|| sessionBoard.getSession().getId().equalsIgnoreCase(itemLink.getTargetSessionId()))
						&& (!PropertyValidator.isValid(itemLink.getSessionBoardId())
								|| !itemLink.getSessionBoardId()
										.equalsIgnoreCase(sessionBoard.getSession().getActiveSessionBoard())
								|| PropertyValidator.isValid(item.getTeamContainers()))
						&& (!PropertyValidator.isValid(itemLink.getSourceItemId())
								|| itemDependenciesMap.get(itemLink.getSourceItemId()) == null)) {
					Map<String, Object> dependencyMap = new HashMap<>();
					addCommentsToDependency(dependencyMap, itemLink.getConversations(), conversationMap);
					if (PropertyValidator.isValid(itemLink.getResponsible())) {
						User responsible = itemLink.getResponsible();
						LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsible.getUserName(),
								itemLink.getId());
						dependencyMap.put("responsibleUserId", responsible.getId());
						dependencyMap.put("responsibleUserName", responsible.getUserName());
						dependencyMap.put("responsibleFullName", responsible.getFullName());
						dependencyMap.put("responsibleImage", responsible.getPicturePath());
					}

					if (PropertyValidator.isValid(itemLink.getReporter())) {
						User reporter = itemLink.getReporter();
						LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(),
								itemLink.getId());
						dependencyMap.put("reporterUserId", reporter.getId());
						dependencyMap.put("reporterUserName", reporter.getUserName());
						dependencyMap.put("reporterFullName", reporter.getFullName());
						dependencyMap.put("reporterImage", reporter.getPicturePath());
					}
					dependencyMap.put("customId", itemLink.getCustomId());
					// The item is the target here, so the sides are swapped to keep it as the
					// source. For a link from X to this item Y, sourceItemId becomes Y and
					// targetItemId becomes X. Keys, container ids, team container ids and session
					// ids are swapped in the same way.
					dependencyMap.put("reverseLink", true);
					dependencyMap.put("reverseDirection", true);
					dependencyMap.put("type", itemLink.getType());
					dependencyMap.put("linkOrigin", "kendis");
					dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());
					dependencyMap.put("targetKey", itemLink.getTargetJiraId());
					dependencyMap.put("sourceTeamContainerId", itemLink.getTargetTeamContainerId());
					dependencyMap.put("targetTeamContainerId", itemLink.getSourceTeamContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
						teamContainerIds.add(itemLink.getTargetTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
						teamContainerIds.add(itemLink.getSourceTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					// Adding the source key lets a later item in the same call see this link
					// through linkedJiraKeys.
					linkedJiraKeys.add(itemLink.getSourceJiraId());

					if (PropertyValidator.isValid(item.getSolutionBoard())) {
						dependencyMap.put("isSolutionOnly", true);
					}
					dependencyMap.put("targetContainerId", itemLink.getSourceContainerId());
					dependencyMap.put("sourceContainerId", itemLink.getTargetContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getSourceContainerId());
						containerIds.add(itemLink.getTargetContainerId());
					}
					dependencyMap.put("sessionBoardId", itemLink.getSessionBoardId());
					dependencyMap.put("targetSessionId", itemLink.getSourceSessionId());
					dependencyMap.put("sourceSessionId", itemLink.getTargetSessionId());
					dependencyMap.put("sourceKey", item.getJiraKey());
					dependencyMap.put("description", itemLink.getDescription());
					dependencyMap.put("raisedOn", itemLink.getRaisedOn());
					if (PropertyValidator.isValid(itemLink.getWfStatus())) {
						dependencyMap.put("dependencyStatus", itemLink.getWfStatus().getTitle());
						dependencyMap.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
					}
					dependencyMap.put("richDescription", itemLink.getRichDescription());
					dependencyMap.put("dueDate", itemLink.getDueDate());
					dependencyMap.put("dependencyId", itemLink.getId());
					dependencyMap.put("solutionId", itemLink.getSolutionId());
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						dependencyItems.add(dependencyMap.get("targetItemId").toString());
						dependencyItems.add(item.getId());
						itemDependenciesMap.put(dependencyMap.get("targetItemId").toString(), dependencyMap);

						String jiraLinkType = itemLink.getType();
						String linkTypeId = jiraLinkType.split("-")[0];
						Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap
								.get(linkTypeId);

						if (attribute != null) {
							String id = (String) attribute.get("id");
							if (linkTypeId.equalsIgnoreCase(id)) {
								if (jiraLinkType.split("-").length > 1) {
									String direction = jiraLinkType.split("-")[1];
									// The suffix is read from the other side here, so "OUT", not
									// "IN", selects the inward name with a forward arrow.
									if (direction.equalsIgnoreCase("OUT")) {
										String inward = (String) attribute.get("inward");
										dependencyMap.put("type", inward);
										dependencyMap.put("arrowDirection", "forward");
									} else {
										String outward = (String) attribute.get("outward");
										dependencyMap.put("type", outward);
										dependencyMap.put("arrowDirection", "reverse");
									}
								} else {
									dependencyMap.put("type", attribute.get("inward"));
								}
							} else if (id == null && PropertyValidator.isValid(attribute.get("referenceName"))) {
								if (linkTypeId.equalsIgnoreCase(attribute.get("referenceName").toString())) {
									String name = (String) attribute.get("name");
									dependencyMap.put("type", name);
								}
							}
						}

						// When the prefix has no definition, the full type is looked up again with
						// its "-Forward" or "-Reverse" suffix flipped. For example, "Foo-Forward"
						// becomes "Foo-Reverse". A type with neither suffix is looked up
						// unchanged.
						if (attribute == null) {
							// Look up the opposite direction of the link type
							if (jiraLinkType.endsWith("-Forward")) {
								jiraLinkType = jiraLinkType.substring(0, jiraLinkType.length() - "-Forward".length())
										+ "-Reverse";
							} else if (jiraLinkType.endsWith("-Reverse")) {
								jiraLinkType = jiraLinkType.substring(0, jiraLinkType.length() - "-Reverse".length())
										+ "-Forward";
							}
							attribute = (Map<String, Object>) boardWithLinkTypesMap
									.get(jiraLinkType);

							if (PropertyValidator.isValid(attribute)) {
								String name = (String) attribute.get("name");
								Map<String, Object> attributes = (attribute.get("attributes") != null)
										? (Map<String, Object>) attribute.get("attributes")
										: null;
								if (PropertyValidator.isValid(attributes)) {
									Boolean isForward = (Boolean) attributes.get("isForward");
									// An isForward flag of true gives a reverse arrow. Otherwise
									// only "Consumes From" and "Predecessor" point forward. No
									// arrowDirection is set when the definition has no attributes
									// map.
									if (PropertyValidator.isValid(isForward) && isForward) {
										dependencyMap.put("arrowDirection", "reverse");
									} else {
										if ("Consumes From".equalsIgnoreCase(name)
												|| "Predecessor".equalsIgnoreCase(name)) {
											dependencyMap.put("arrowDirection", "forward");
										} else {
											dependencyMap.put("arrowDirection", "reverse");
										}
									}
								}
								// The type is replaced only by a valid name; otherwise the
								// original link type is kept.
								if (PropertyValidator.isValid(name)) {
									dependencyMap.put("type", name);
								}
							} else {
								reverseKendisDependencyType(dependencyMap);
							}
						}
						if ("Depends On".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated With".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated By".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
							dependencyMap.put("linkType", "kendis");
						} else {
							dependencyMap.put("linkType", "alm");
						}

					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
					}
				}
			}
		}

		// The reported count includes only links from the outgoing pass. Incoming links are not
		// added to fetchedDependencies.
		long endTime = System.currentTimeMillis();
		LOGGER.debug("Processed Kendis dependencies for item: {} in {} ms, found {} dependencies", item.getJiraKey(),
				endTime - startTime, fetchedDependencies.size());
	}

    /**
     * Fills the caller's collections in place rather than returning a result. With no Jira
     * dependencies on the item, nothing is touched.
     */
    private void processJiraAlmDependencies(Item item, SessionBoard sessionBoard, Map<String, Object> itemDependenciesMap, Set<String> dependencyItems, Set<String> linkedJiraKeys, Map<JiraItemKey, Object> missingItemsMap, String tenant, Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> teamContainerMap, Map<String, SessionBoard> sessionBoardMap, Set<String> teamContainerIds, Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap, Map<String, Object> almDependenciesMap, Set<String> sessionBoardIds, Map<String, Conversation> conversationMap) throws Exception {
        LOGGER.debug("Processing ALM dependencies for item: {}", item.getJiraKey());
        long startTime = System.currentTimeMillis();

        if (!PropertyValidator.isValid(item.getJiraDependencies())) {
            LOGGER.debug("No Jira dependencies found for item: {}", item.getJiraKey());
            return;
        }

        Map<String, Map<String, Object>> missingItemIdsDependencies = new HashMap<>();
        // Label lets the inner scan over existing entries move straight to the next dependency.
        inputItemDependencies:
        for (ItemJiraDependency jiraDependencyRef : item.getJiraDependencies()) {

            // The item's references only supply ids; the full dependency comes from the preloaded
            // map. Ids missing from the map are skipped.
            ItemJiraDependency jiraDependency = itemJiraDependencyMap.get(jiraDependencyRef.getId());
            if (jiraDependency == null) {
                LOGGER.warn("ItemJiraDependency not found in map for ID: {}", jiraDependencyRef.getId());
                continue;
            }
            if (PropertyValidator.isValid(jiraDependency) &&
                    PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {

                // Skip links already represented by an existing dependency on the same Jira key
                if (linkedJiraKeys.contains(jiraDependency.getTargetJiraIssue().getKey())) {
                    // Both targetKey and sourceKey are matched. The skip needs the existing
                    // entry's type to be Predecessor or Successor, and assumes getLinkType() is
                    // non-null.
                    for (Object dependency : itemDependenciesMap.values()) {
                        Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                        if ((jiraDependency.getTargetJiraIssue().getKey().equals(dependencyMap.get("targetKey"))
                                || jiraDependency.getTargetJiraIssue().getKey().equals(dependencyMap.get("sourceKey")))
                                && PropertyValidator.isValid(dependencyMap.get("type"))
                                && (dependencyMap.get("type").toString().equalsIgnoreCase("Predecessor") || dependencyMap.get("type").toString().equalsIgnoreCase("Successor"))
                                && ("Relates to".equalsIgnoreCase(jiraDependency.getLinkType().getInward())
                                || ("Relates to".equalsIgnoreCase(jiraDependency.getLinkType().getOutward()) && dependencyMap.get("type").toString().equalsIgnoreCase("Relates to")))) {
                            LOGGER.debug("Skipping ALM dependency as it already exists in itemDependenciesMap for item: {} and dependency : {}", item.getId(), jiraDependency.getId());
                            continue inputItemDependencies;
                        }
                    }
                }
                // buildJiraAlmDependencyMap may swap source and target item ids on jiraDependency
                // and clear its target issue. Every check below reads the swapped state. The
                // object is the one held in itemJiraDependencyMap, so later lookups of the same id
                // see the swap too.
                Map<String, Object> dependencyMap = buildJiraAlmDependencyMap(jiraDependency, item, sessionBoard, linkedJiraKeys, teamContainerIds, containerIds, boardWithLinkTypesMap);
                addCommentsToDependency(dependencyMap, jiraDependency.getConversations(), conversationMap);

                if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {

                    if (itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                        boolean shouldAdd = false;
                        // Add alongside the existing entry only when the dependency belongs to the
                        // current board. The existing entry must then be on another board or have
                        // no board.
                        if (PropertyValidator.isValid(jiraDependency.getSessionBoardId())
                                && sessionBoard.getId().equalsIgnoreCase(jiraDependency.getSessionBoardId())) {

                            Map<String, Object> existingDependencyMap = (Map<String, Object>) itemDependenciesMap.get(jiraDependency.getTargetItemId());
                            if (existingDependencyMap.containsKey("sessionBoardId") && PropertyValidator.isValid(existingDependencyMap.get("sessionBoardId"))) {
                                if (!sessionBoard.getId().equalsIgnoreCase(existingDependencyMap.get("sessionBoardId").toString())) {
                                    shouldAdd = true;
                                }
                            } else {
                                shouldAdd = true;
                            }
                        }
                        if (!shouldAdd) {
                            Map<String, Object> fetchedDependencyMap = (Map<String, Object>) itemDependenciesMap.get(jiraDependency.getTargetItemId());
                            if (PropertyValidator.isValid(fetchedDependencyMap)) {
                                String fetchedType = String.valueOf(fetchedDependencyMap.get("type"));
                                String depType = String.valueOf(dependencyMap.get("type"));

                                boolean isFetchedRelated = "Relates to".equalsIgnoreCase(fetchedType);
                                boolean isFetchedDep = !isFetchedRelated;
                                boolean isDepRelated = "Relates to".equalsIgnoreCase(depType);
                                boolean isDepDep = !isDepRelated;

                                // A second entry is kept only when exactly one of the two is
                                // "Relates to". A missing type reads as "null", so it counts as
                                // not "Relates to". When both are the same kind, the new map goes
                                // only to almDependenciesMap and the existing entry stays.
                                if ((isFetchedRelated && isDepDep) || (isDepRelated && isFetchedDep)) {
                                    shouldAdd = true;
                                } else {
                                    almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                                }
                            }
                        }
                        if (shouldAdd) {
                            if (PropertyValidator.isValid(jiraDependency.getTargetItemId())) {
                                dependencyItems.add(jiraDependency.getTargetItemId());
                            }
                            if (PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {
                                // Keyed by Jira key so the existing entry under the item id is not
                                // overwritten.
                                itemDependenciesMap.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);
                            } else if (!itemDependenciesMap.containsKey(jiraDependency.getTargetItemId())) {
                                itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                                almDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                            }
                        }
                    } else {
                        itemDependenciesMap.put(jiraDependency.getTargetItemId(), dependencyMap);
                    }
                    dependencyItems.add(jiraDependency.getSourceItemId());
                    dependencyItems.add(jiraDependency.getTargetItemId());
                } else if (PropertyValidator.isValid(jiraDependency.getTargetJiraIssue())) {
                    LOGGER.debug("Missing item Id against jiraKey: {}", jiraDependency.getTargetJiraIssue().getKey());
                    // The target item id is unknown, so the entry is keyed by Jira key for now. It
                    // is resolved to an item id after the loop with one batched query.
                    missingItemIdsDependencies.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);

                    // dependencyId comes from jiraDependency.getId(); a null id throws here.
                    String dependencyId = dependencyMap.get("dependencyId").toString();
                    JiraItemKey jiraItemKey = new JiraItemKey(dependencyId, jiraDependency.getTargetJiraIssue().getKey());

                    missingItemsMap.put(jiraItemKey, dependencyMap);
                    itemDependenciesMap.put(jiraDependency.getTargetJiraIssue().getKey(), dependencyMap);
                }
            }
        }

        // One query covers all unresolved Jira keys, limited to this tenant.
        if (!missingItemIdsDependencies.isEmpty()) {
            Set<String> missingTfsKeys = missingItemIdsDependencies.keySet();
            BasicDBObject where = new BasicDBObject();
            where.append("jiraKey", new BasicDBObject("$in", missingTfsKeys));
            where.append("tenant", tenant);

            List<DBObject> pipe = buildItemAggregationPipeline(where);

            List<Item> allDependentItems = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

            if (PropertyValidator.isValid(allDependentItems)) {

                // Only items placed on at least one session board count as resolved.
                List<Item> missingItems = allDependentItems.stream().filter(i -> PropertyValidator.isValid(i.getSessionBoards()) && !i.getSessionBoards().isEmpty()).collect(Collectors.toList());

                LOGGER.debug("Found : {} items whose item ids were missing but dependency was present", missingItems.size());
                Set<String> foundTfsKeys = new HashSet<>();
                for (Item missingItem : missingItems) {
                    // Several items can share a Jira key; each is added with the same map.
                    Map<String, Object> missingItemMap = missingItemIdsDependencies.get(missingItem.getJiraKey());

                    if (PropertyValidator.isValid(missingItemMap)) {
                        // The entry put earlier under the Jira key is not removed, so a resolved
                        // dependency appears under both keys.
                        itemDependenciesMap.put(missingItem.getId(), missingItemMap);
                        dependencyItems.add(missingItem.getId());
                    }
                    foundTfsKeys.add(missingItem.getJiraKey());
                }

                // Unresolved keys keep their Jira-key entry. When the query returns nothing, this
                // loop is skipped, but those entries were already added in the main loop.
                for (String missingTfsKey : missingTfsKeys) {
                    if (!foundTfsKeys.contains(missingTfsKey)) {
                        itemDependenciesMap.put(missingTfsKey, missingItemIdsDependencies.get(missingTfsKey));
                    }
                }
            }

        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed ALM dependencies for item: {} in {} ms", item.getJiraKey(), (endTime - startTime));
    }

    /**
     * Builds the map for one Jira link as seen from item. When the link targets item itself,
     * jiraDependency is changed as a side effect.
     */
    private Map<String, Object> buildJiraAlmDependencyMap(ItemJiraDependency jiraDependency, Item item, SessionBoard sessionBoard,
                                                          Set<String> linkedTfsKeys, Set<String> teamContainerIds, Set<String> containerIds, Map<String, Object> boardWithLinkTypesMap) throws Exception {

        long startTime = System.currentTimeMillis();
        Map<String, Object> dependencyMap = new HashMap<>();

        JiraIssue targetJiraItem = jiraDependency.getTargetJiraIssue();

        // The link points back at this item: swap source and target
        if (item.getJiraKey().equalsIgnoreCase(targetJiraItem.getKey())) {
            // Also read below to flip the direction.
            dependencyMap.put("reverseAlm", true);
            String sourceItemId = jiraDependency.getSourceItemId();
            String targetItemId = jiraDependency.getTargetItemId();
            targetJiraItem = null;
            jiraDependency.setTargetItemId(sourceItemId);
            jiraDependency.setSourceItemId(targetItemId);
            jiraDependency.setTargetJiraIssue(null);
        }

        if (PropertyValidator.isValid(jiraDependency.getResponsible())) {
            User responsible = jiraDependency.getResponsible();
            LOGGER.debug("Found responsible user: {} against jiraDependency :{} ", responsible.getUserName(), jiraDependency.getId());
            dependencyMap.put("responsibleUserId", responsible.getId());
            dependencyMap.put("responsibleUserName", responsible.getUserName());
            dependencyMap.put("responsibleFullName", responsible.getFullName());
            dependencyMap.put("responsibleImage", responsible.getPicturePath());
        }

        if (PropertyValidator.isValid(jiraDependency.getReporter())) {
            User reporter = jiraDependency.getReporter();
            LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(), jiraDependency.getId());
            dependencyMap.put("reporterUserId", reporter.getId());
            dependencyMap.put("reporterUserName", reporter.getUserName());
            dependencyMap.put("reporterFullName", reporter.getFullName());
            dependencyMap.put("reporterImage", reporter.getPicturePath());
        }

        if (PropertyValidator.isValid(sessionBoard.getSession())) {
            Session session = sessionBoard.getSession();

            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                List<AlmConfigurations> almConfigurations = session.getAlmConfigurations();
                // Each configuration whose account has an id overwrites almAccount, so the last
                // one wins.
                for (AlmConfigurations almConfiguration : almConfigurations) {
                    if (PropertyValidator.isValid(almConfiguration.getAlmAccount())) {
                        AlmAccount almAccount = almConfiguration.getAlmAccount();
                        if (PropertyValidator.isValid(almAccount.getId())) {
                            dependencyMap.put("almAccount", almAccount);
                        }
                    }
                }
            }
        }

        if (PropertyValidator.isValid(targetJiraItem)) {

            dependencyMap.put("targetKey", targetJiraItem.getKey());

            if (PropertyValidator.isValid(targetJiraItem.getFields())) {
                JiraIssueFields jiraIssueFields = targetJiraItem.getFields();
                dependencyMap.put("targetSummary", jiraIssueFields.getSummary());

                if (PropertyValidator.isValid(jiraIssueFields.getIssuetype())) {
                    dependencyMap.put("targetIcon", jiraIssueFields.getIssuetype().getIconUrl());
                }
                if (PropertyValidator.isValid(jiraIssueFields.getStatus())) {
                    JiraStatus jiraStatus = jiraIssueFields.getStatus();
                    dependencyMap.put("targetStatus", jiraStatus.getName());
                    if (PropertyValidator.isValid(jiraStatus.getStatusCategory())) {
                        dependencyMap.put("targetStatusCategory", jiraStatus.getStatusCategory().getKey());
                    }
                }
            }
        }

        dependencyMap.put("sourceKey", item.getJiraKey());
        dependencyMap.put("linkType", "alm");
        dependencyMap.put("linkOrigin", "alm");
        dependencyMap.put("sourceItemId", jiraDependency.getSourceItemId());
        dependencyMap.put("targetItemId", jiraDependency.getTargetItemId());
        dependencyMap.put("sessionBoardId", jiraDependency.getSessionBoardId());
        dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());

        dependencyMap.put("description", jiraDependency.getDescription());
        dependencyMap.put("solutionId", jiraDependency.getSolutionId());
        dependencyMap.put("raisedOn", jiraDependency.getRaisedOn());

        if (PropertyValidator.isValid(jiraDependency.getWfStatus())) {
            dependencyMap.put("dependencyStatus", jiraDependency.getWfStatus().getTitle());
            dependencyMap.put("dependencyStatusCategory", jiraDependency.getWfStatus().getCategory());
        }
        dependencyMap.put("richDescription", jiraDependency.getRichDescription());
        dependencyMap.put("dueDate", jiraDependency.getDueDate());
        dependencyMap.put("dependencyId", jiraDependency.getId());

        jiraDependency.getLinkType().getName();

        String direction = jiraDependency.getDirection();

        // A reversed link also flips its direction. For example, "OUT" becomes "IN", so type takes
        // the inward name and arrowDirection is "forward".
        if (dependencyMap.containsKey("reverseAlm")) {
            if ("IN".equalsIgnoreCase(direction)) {
                direction = "OUT";
            } else if ("OUT".equalsIgnoreCase(direction)) {
                direction = "IN";
            }
        }

        // Any direction other than OUT, including null or an unknown value, is treated as inward.
        if ("OUT".equalsIgnoreCase(direction)) {
            dependencyMap.put("type", jiraDependency.getLinkType().getOutward());
            dependencyMap.put("arrowDirection", "reverse");
        } else {
            dependencyMap.put("type", jiraDependency.getLinkType().getInward());
            dependencyMap.put("arrowDirection", "forward");
        }

        //Sol dependency
        if (PropertyValidator.isValid(item.getSolutionBoard()) && !PropertyValidator.isValid(jiraDependency.getSessionBoardId())) {
            dependencyMap.put("isSolutionOnly", true);
        } else if (PropertyValidator.isValid(item.getSolutionBoard()) && PropertyValidator.isValid(jiraDependency.getSolutionId())) {
            dependencyMap.put("isSolutionOnly", true);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built alm dependency map for dependency: {} in {} ms", jiraDependency.getId(), (endTime - startTime));
        return dependencyMap;
    }

    /**
     * Fills status, status category, summary and icon into dependency maps whose target has to be
     * read from Jira. All changes happen in place on the maps in dependencyItems. Every value must
     * be a Map<String, Object>, because each one is cast without a check.
     */
    private void fetchJiraMissingItems(final Map<JiraItemKey, Object> dependencyItems) throws Exception {
        LOGGER.debug("Going to fetch missing items from Jira");
        final Set<String> almAccountIds = new HashSet<>();
        try {
            final Map<AlmAccount, Map<String, Object>> almGroupedItems = new HashMap<>();
            for (Map.Entry<JiraItemKey, Object> entry : dependencyItems.entrySet()) {
                final Map<String, Object> dependencyMap = (Map<String, Object>) entry.getValue();
                final AlmAccount almAccount = (AlmAccount) dependencyMap.get("almAccount");
                if (PropertyValidator.isValid(almAccount)) {
                    // An account enters the grouping only once it has at least one valid
                    // targetKey. Keys are unique per account, so a repeated key keeps the last map
                    // put for it.
                    Map<String, Object> almItemMap = almGroupedItems.getOrDefault(almAccount, new HashMap<>());
                    String jiraKey = (String) dependencyMap.get("targetKey");
                    if (PropertyValidator.isValid(jiraKey)) {
                        LOGGER.debug("Adding item key: {} for almAccount: {}", jiraKey, almAccount.getName());
                        almItemMap.put(jiraKey, dependencyMap);
                        almGroupedItems.put(almAccount, almItemMap);
                        almAccountIds.add(almAccount.getId());
                    }
                    // The account object is removed from every map that carried a valid one, even
                    // when its targetKey was invalid and the item is not fetched.
                    dependencyMap.remove("almAccount");
                }
            }
            if (PropertyValidator.isValid(almGroupedItems) && !almGroupedItems.isEmpty()) {
                LOGGER.debug("Found {} ALM accounts with missing items", almGroupedItems.size());
                // Accounts are re-read by id, and the grouping key is used only for its id. An
                // account the repository does not return is skipped at the check below.
                final List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(new ArrayList<>(almAccountIds));
                final Map<String, AlmAccount> almAccountMap = new HashMap<>();
                if (PropertyValidator.isValid(almAccounts)) {
                    for (final AlmAccount alm : almAccounts) {
                        almAccountMap.put(alm.getId(), alm);
                    }
                }
                for (Map.Entry<AlmAccount, Map<String, Object>> entry : almGroupedItems.entrySet()) {
                    AlmAccount almAccount = entry.getKey();
                    Map<String, Object> dependentItemsMap = entry.getValue();
                    final AlmAccount fetchedAlmAccount = almAccountMap.get(almAccount.getId());
                    if (PropertyValidator.isValid(fetchedAlmAccount) && PropertyValidator.isValid(dependentItemsMap)) {
                        final Set<String> itemKeys = dependentItemsMap.keySet();
                        // All keys of one account go out in a single request, comma-joined, e.g.
                        // "ABC-1,ABC-2".
                        final String itemKeysJoined = String.join(",", itemKeys);
                        final String jiraResponse = jiraUtils.getIssuesByKeys(itemKeysJoined, fetchedAlmAccount);
                        LOGGER.debug("Received response for almAccount: {} with items: {}", fetchedAlmAccount.getName(), itemKeysJoined);
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode root = mapper.readTree(jiraResponse);
                        JsonNode issuesArray = root.get("issues");
                        // Extract specific fields from each issue
                        if (issuesArray != null && issuesArray.isArray()) {
                            for (int i = 0; i < issuesArray.size(); i++) {
                                JsonNode issue = issuesArray.get(i);
                                String jiraKey = issue.get("key").asText();
                                LOGGER.debug("Processing Jira issue with key: {}", jiraKey);
                                String title = issue.get("fields").get("summary").asText();
                                String status = issue.get("fields").get("status").get("name").asText();
                                String statusCategory = issue.get("fields").get("status").get("statusCategory").get("key").asText();
                                String iconUrl = issue.get("fields").get("issuetype").get("iconUrl").asText();
                                // Every dependency whose targetKey matches is patched, not only
                                // the one kept in the per-account map. So several dependencies
                                // pointing at the same Jira key all receive the fetched details.
                                for (Object dependency : dependencyItems.values()) {
                                    if (!PropertyValidator.isValid(dependency)) {
                                        continue;
                                    }
                                    Map<String, Object> dependencyMap = (Map<String, Object>) dependency;
                                    String targetKey = (String) dependencyMap.get("targetKey");
                                    if (PropertyValidator.isValid(targetKey) && targetKey.equals(jiraKey)) {
                                        // Patch the dependency item with fetched details
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatus"))) {
                                            dependencyMap.put("targetStatus", status);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatusCategory"))) {
                                            dependencyMap.put("targetStatusCategory", statusCategory);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetSummary"))) {
                                            dependencyMap.put("targetSummary", title);
                                        }
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetIcon"))) {
                                            dependencyMap.put("targetIcon", iconUrl);
                                        }
                                        // Every matched dependency is marked as archived and its
                                        // dependency type is reset, whatever it held before.
                                        dependencyMap.put("isArchive", true);
                                        dependencyMap.put("dependencyType", "");
                                        if (!PropertyValidator.isValid(dependencyMap.get("targetStatusCategory"))) {
                                            if ("Done".equalsIgnoreCase(status)) {
                                                dependencyMap.put("targetStatusCategory", "Done");
                                            } else {
                                                dependencyMap.put("targetStatusCategory", "todo");
                                                dependencyMap.put("targetStatusColor", "todo");
                                            }
                                        }
                                        if (PropertyValidator.isValid(dependencyMap.get("dueDate"))) {
                                            Date today = new Date();
                                            // Truncates to midnight UTC, not local midnight, by
                                            // dropping the milliseconds past the last whole day
                                            // since the epoch. For example, 1,000,000,000,000 ms
                                            // minus (1,000,000,000,000 % 86,400,000 = 6,400,000)
                                            // gives 999,993,600,000.
                                            today.setTime(today.getTime() - today.getTime() % (24 * 60 * 60 * 1000));

                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyType"))) {
                                                if (!"Reverse Dependency".equalsIgnoreCase(dependencyMap.get("dependencyType").toString())) {
                                                    if (today.after((Date) dependencyMap.get("dueDate"))) {
                                                        dependencyMap.put("dependencyType", "Overdue Dependency");
                                                        continue;
                                                    }
                                                }
                                            }
                                            if (PropertyValidator.isValid(dependencyMap.get("dependencyStatusCategory"))) {
                                                if ("Done".equalsIgnoreCase(dependencyMap.get("dependencyStatusCategory").toString())) {
                                                    dependencyMap.put("dependencyType", "");
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                LOGGER.debug("No ALM accounts with missing items found");
            }
        } catch (Exception ex) {
            LOGGER.debug(StringUtils.getTraceString((ex)));
        }
    }

    /**
     * Fills the dependency map in place with target details from dependentItem, then with source
     * team, iteration and end date, then with target iteration. Source lookup tries, in order:
     * item plus team container ids, sourceContainerId in containerMap, sourceKey among epic-linked
     * containers, and finally the source item's own team containers. dependentItem may be null, in
     * which case the target fields from it are left untouched.
     */
    private void enrichJiraDependencyMap(final Item dependentItem, final Map<String, Object> dependencyMap, final Map<String, Date> itemWithDatesMap, final List<Item> items, final Map<String, Container> containerMap, final Map<String, Container> epicLinkedContainersMap, final String tenant, final Map<String, TeamContainer> teamContainerMap) throws Exception {

        String linkType = (String) dependencyMap.get("linkType");
        if (PropertyValidator.isValid(dependentItem)) {
            dependencyMap.put("targetDate", dependentItem.getEndDate());
            dependencyMap.put("targetSummary", dependentItem.getTitle());
            dependencyMap.put("targetKey", dependentItem.getJiraKey());
            if (PropertyValidator.isValid(dependentItem.getStatus())) {
                dependencyMap.put("targetStatus", dependentItem.getStatus().getTitle());
                dependencyMap.put("targetStatusCategory", dependentItem.getStatus().getCategory());
            }
            // The Jira issue type icon takes precedence over the TFS item type icon. The TFS icon
            // is used only when there is no issuetype entry at all.
            if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
                    dependencyMap.put("targetIcon", issueType.get("iconUrl"));
                }
            } else if (PropertyValidator.isValid(dependentItem.getTfsItemTypeIcon())) {
                dependencyMap.put("targetIcon", dependentItem.getTfsItemTypeIcon());
            }
            // URL precedence: the stored Jira URL, then one built from the issue type's REST link,
            // then the TFS URL.
            if (PropertyValidator.isValid(dependentItem.getJiraURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getJiraURL());
            } else if (PropertyValidator.isValid(dependentItem.getJiraFieldByKey()) && PropertyValidator.isValid(dependentItem.getJiraFieldByKey().get("issuetype"))) {
                Map<String, Object> issueType = (Map) dependentItem.getJiraFieldByKey().get("issuetype");
                if (PropertyValidator.isValid(issueType.get("self"))) {
                    String issueTypeUrl = (String) issueType.get("self");
                    // Keeps everything before "/rest" and appends the browse path, e.g.
                    // "<base>/rest/api/2/issuetype/7" with key ABC-12 becomes
                    // "<base>/browse/ABC-12". Without "/rest" the whole link is kept as the base.
                    int index = issueTypeUrl.indexOf("/rest");
                    String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                    jiraURL += "/browse/" + dependentItem.getJiraKey();
                    dependencyMap.put("targetTfsUrl", jiraURL);
                }
            } else if (PropertyValidator.isValid(dependentItem.getTfsURL())) {
                dependencyMap.put("targetTfsUrl", dependentItem.getTfsURL());
            }
            // Falls back to the TFS id as target key only when no valid Jira key was set.
            if (!PropertyValidator.isValid(dependencyMap.get("targetKey")) && PropertyValidator.isValid(dependentItem.getTfsId())) {
                dependencyMap.put("targetKey", dependentItem.getTfsId());
            }
            dependencyMap.remove("almAccount");
        }
        if ("kendis".equalsIgnoreCase(linkType)) {
            enrichKendisDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        } else if ("alm".equalsIgnoreCase(linkType)) {
            enrichAlmDependency(dependentItem, dependencyMap, itemWithDatesMap, containerMap, teamContainerMap);
        }
        // Once both ids are present, this branch is the only source lookup. If the item or team
        // container is not found, the container and epic fallbacks below are not tried.
        if (PropertyValidator.isValid(dependencyMap.get("sourceItemId")) && PropertyValidator.isValid(dependencyMap.get("sourceTeamContainerId"))) {
            String sourceItemId = (String) dependencyMap.get("sourceItemId");
            if (PropertyValidator.isValid(sourceItemId)) {
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item)) {
                    String teamContainerId = (String) dependencyMap.get("sourceTeamContainerId");
                    if (PropertyValidator.isValid(teamContainerId)) {
                        TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
                        if (PropertyValidator.isValid(teamContainer)) {
                            if (PropertyValidator.isValid(teamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", teamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", teamContainer.getTeam().getColor());
                            }
                            if (PropertyValidator.isValid(teamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", teamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", teamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", teamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", teamContainer.getContainer().getEndDate());
                            }
                        } else {
                            LOGGER.debug("Could not find teamContainer for item: {}", item.getId());
                        }
                    }
                }
            }
        } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId")) && containerMap.containsKey(dependencyMap.get("sourceContainerId").toString())) {
            Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());
            if (PropertyValidator.isValid(container)) {
                dependencyMap.put("sourceIteration", container.getLabel());
                dependencyMap.put("sourceContainerSequence", container.getSequence());
                dependencyMap.put("sourceEndDate", container.getEndDate());
            }

        } else if (PropertyValidator.isValid(dependencyMap.get("sourceKey")) && epicLinkedContainersMap.containsKey(dependencyMap.get("sourceKey").toString())) {
            Container sourceContainer = epicLinkedContainersMap.get(dependencyMap.get("sourceKey").toString());
            if (PropertyValidator.isValid(sourceContainer)) {
                dependencyMap.put("sourceIteration", sourceContainer.getLabel());
                dependencyMap.put("sourceContainerSequence", sourceContainer.getSequence());
                dependencyMap.put("sourceEndDate", sourceContainer.getEndDate());
            }
        } else {
            if (PropertyValidator.isValid(dependentItem)) {
                LOGGER.debug("Source item ID or team container ID not found in dependency map for dependent item: {}", dependentItem.getId());
            }
            // The team container is chosen by the sequence of its container. If the item has no
            // team containers, the stored sourceContainerId is used instead.
            if (PropertyValidator.isValid(dependencyMap.get("sourceItemId"))) {
                String sourceItemId = (String) dependencyMap.get("sourceItemId");
                Item item = items.stream()
                        .filter(i -> sourceItemId.equals(i.getId()))
                        .findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(item) &&
                        PropertyValidator.isValid(item.getTeamContainers()) &&
                        !item.getTeamContainers().isEmpty()) {
                    // Team containers are swapped for the instances held in teamContainerMap, and
                    // any id missing from that map is dropped. Only mapped team containers can be
                    // chosen below.
                    List<TeamContainer> fetchedTeamContainers = item.getTeamContainers().stream()
                            .filter(Objects::nonNull)
                            .map(tc -> teamContainerMap.get(tc.getId()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    // Pick the team container whose container has the highest sequence
                    Optional<TeamContainer> optionalTeamContainer = fetchedTeamContainers.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(
                                    tc -> (tc.getContainer() != null) ? tc.getContainer().getSequence() : null,
                                    Comparator.nullsLast(Comparator.naturalOrder())
                            ));
                    if (optionalTeamContainer.isPresent()) {
                        TeamContainer fetchedTeamContainer = optionalTeamContainer.get();
                        if (PropertyValidator.isValid(fetchedTeamContainer)) {
                            if (PropertyValidator.isValid(fetchedTeamContainer.getTeam())) {
                                dependencyMap.put("sourceTeam", fetchedTeamContainer.getTeam().getLabel());
                                dependencyMap.put("sourceTeamColor", fetchedTeamContainer.getTeam().getColor());
                            }


                            if (PropertyValidator.isValid(fetchedTeamContainer.getContainer())) {
                                dependencyMap.put("sourceContainerSequence", fetchedTeamContainer.getContainer().getSequence());
                                dependencyMap.put("sourceContainerId", fetchedTeamContainer.getContainer().getId());
                                dependencyMap.put("sourceIteration", fetchedTeamContainer.getContainer().getLabel());
                                dependencyMap.put("sourceEndDate", fetchedTeamContainer.getContainer().getEndDate());
                            }
                        }
                    } else {
                        LOGGER.debug("Could not find team container for dependent item: {}", dependentItem.getId());
                    }
                } else if (PropertyValidator.isValid(dependencyMap.get("sourceContainerId"))) {
                    Container container = containerMap.get(dependencyMap.get("sourceContainerId").toString());
                    if (PropertyValidator.isValid(container)) {
                        dependencyMap.put("sourceIteration", container.getLabel());
                        dependencyMap.put("sourceContainerSequence", container.getSequence());
                        dependencyMap.put("sourceEndDate", container.getEndDate());
                    }
                }
            }
        }
        // Target iteration comes from the epic-linked containers only when nothing earlier set
        // targetContainerSequence, so an already present sequence is kept.
        if (PropertyValidator.isValid(dependencyMap.get("targetKey")) && !PropertyValidator.isValid(dependencyMap.get("targetContainerSequence"))) {
            Container targetContainer = epicLinkedContainersMap.get(dependencyMap.get("targetKey").toString());
            if (PropertyValidator.isValid(targetContainer)) {
                dependencyMap.put("targetIteration", targetContainer.getLabel());
                dependencyMap.put("targetContainerSequence", targetContainer.getSequence());
                dependencyMap.put("targetEndDate", targetContainer.getEndDate());
            }
        }
        // Runs last so it sees the source and target fields filled in above. It is skipped when
        // there is no dependent item.
        if (PropertyValidator.isValid(dependentItem)) {
            determineDependencyType(dependentItem, dependencyMap, itemWithDatesMap, containerMap, tenant);
        }
    }

    /*
     * Links an across-board dependency to its target item, filling in board, status, date,
     * URL and team details, then registers it in the across-board map and drops it from the iteration.
     */
    private void enrichJiraAcrossBoardDependency(Session session, Map<String, Object> dependencyMap, Item item,
            Map<String, Date> itemWithDatesMap, List<Item> items, Map<String, Container> containerMap,
            Map<String, Object> piBoardMap, Map<String, Object> acrossBoardDependencies,
            Iterator<Map.Entry<String, Object>> iterator, String itemId, Map.Entry<String, Object> itemEntry,
            Map<String, Container> epicLinkedContainersMap, Map<String, Session> sessionMap, String tenant, Map<String, TeamContainer> teamContainerMap) throws Exception {
        LOGGER.debug("Found across board dependency with Id: {}", dependencyMap.get("dependencyId"));
        dependencyMap.put("sourceKey", piBoardMap.get("key"));
        // The puts that follow overwrite any of the same keys this call sets.
        enrichJiraDependencyMap(item, dependencyMap, itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
        dependencyMap.put("sourceBoardTitle", piBoardMap.get("boardTitle"));
        if (PropertyValidator.isValid(session)) {
            dependencyMap.put("targetBoardTitle", session.getTitle());
            dependencyMap.put("boardSessionId", session.getId());
        } else if (PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
            String targetSessionId = dependencyMap.get("targetSessionId").toString();
            Criteria targetSessionCriteria = Criteria.where("_id").is(targetSessionId).and("tenant")
                    .is(tenant);
            Query targetSessionQuery = Query.query(targetSessionCriteria);
            // The projection fills only these fields on the returned Session, and that partial
            // object is what gets cached in sessionMap.
            targetSessionQuery.fields().include("_id").include("title").include("activeSessionBoard")
                    .include("rowStatus");
            Session targetSession = mongoTemplate.findOne(targetSessionQuery, Session.class);
            if (PropertyValidator.isValid(targetSession)) {
                dependencyMap.put("targetBoardTitle", targetSession.getTitle());
                dependencyMap.put("boardSessionId", targetSession.getId());
                sessionMap.put(targetSessionId, targetSession);
            }
        }
        dependencyMap.put("targetKey", item.getJiraKey());
        dependencyMap.put("sourceStatus", piBoardMap.get("sourceStatus"));
        dependencyMap.put("sourceStatusCategory", piBoardMap.get("sourceStatusCategory"));
        Map<String, String> statusInfo = getSafeStatusInfo(item);
        dependencyMap.put("targetStatus", statusInfo.get("title"));
        dependencyMap.put("targetStatusCategory", statusInfo.get("category"));
        dependencyMap.put("sourceTargetDate", piBoardMap.get("targetDate"));
        dependencyMap.put("targetTargetDate", item.getEndDate());
        dependencyMap.put("sourceSummary", piBoardMap.get("sourceSummary"));
        dependencyMap.put("targetSummary", item.getTitle());
        dependencyMap.put("sourceIcon", piBoardMap.get("sourceIcon"));
        dependencyMap.put("sourceTfsUrl", piBoardMap.get("sourceTfsUrl"));
        if (PropertyValidator.isValid(item.getJiraURL())) {
            dependencyMap.put("targetTfsUrl", item.getJiraURL());
        } else if (PropertyValidator.isValid(item.getJiraFieldByKey())
                && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
            Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
            if (PropertyValidator.isValid(issueType.get("self"))) {
                String issueTypeUrl = (String) issueType.get("self");
                // Builds a browse link from the issue type's self URL by cutting it at "/rest".
                // For example, "<base>/rest/api/2/issuetype/7" with key "ABC-1" gives
                // "<base>/browse/ABC-1". If "/rest" is absent, the whole URL is kept as the base.
                int index = issueTypeUrl.indexOf("/rest");
                String jiraURL = index >= 0 ? issueTypeUrl.substring(0, index) : issueTypeUrl;
                jiraURL += "/browse/" + item.getJiraKey();
                dependencyMap.put("targetTfsUrl", jiraURL);
            }
        }
        Map<String, Object> teamContainerInfo = getSafeTeamContainerInfo(item, teamContainerMap);
        // The team info may be null or lack either label. Target team and iteration are set only
        // when their keys are present.
        if (teamContainerInfo != null) {
            if (teamContainerInfo.containsKey("teamLabel")) {
                dependencyMap.put("targetTeam", teamContainerInfo.get("teamLabel"));
                dependencyMap.put("targetTeamColor", teamContainerInfo.get("teamColor"));
            }
            if (teamContainerInfo.containsKey("containerLabel")) {
                dependencyMap.put("targetIteration", teamContainerInfo.get("containerLabel"));
            }
        }
        // This must run before the entry is removed, because the map stores the entry itself under
        // the item's key.
        populateInAcrossBoardDependencyMap(dependencyMap, acrossBoardDependencies, item, itemEntry);
        // Removes the current entry through the caller's iterator, so the caller's loop must
        // already have called next() on it. Removing any other way while iterating would throw
        // ConcurrentModificationException.
        iterator.remove();
    }

    private void populateInAcrossBoardDependencyMap(Map<String, Object> dependencyMap,
            Map<String, Object> acrossBoardDependencies, Item item, Map.Entry<String, Object> itemEntry) {
        if (PropertyValidator.isValid(item.getJiraKey())) {
            // For a given key, the first dependency stored wins. A later one replaces it only when
            // its linkOrigin is "kendis" (any case).
            if (!acrossBoardDependencies.containsKey(item.getJiraKey())) {
                acrossBoardDependencies.put(item.getJiraKey(), itemEntry);
            } else {
                String newOrigin = (String) dependencyMap.get("linkOrigin");
                if (PropertyValidator.isValid(newOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                    acrossBoardDependencies.put(item.getJiraKey(), itemEntry);
                }
            }
        } else if (PropertyValidator.isValid(item.getTfsId())) {
            if (!acrossBoardDependencies.containsKey(item.getTfsId())) {
                acrossBoardDependencies.put(item.getTfsId(), itemEntry);
            } else {
                String newOrigin = (String) dependencyMap.get("linkOrigin");
                if (PropertyValidator.isValid(newOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {
                    acrossBoardDependencies.put(item.getTfsId(), itemEntry);
                }
            }
            // This runs only when the item has no valid Jira key, so it overwrites the targetKey
            // and targetTfsUrl set earlier with the TFS values.
            dependencyMap.put("targetKey", item.getTfsId());
            dependencyMap.put("targetTfsUrl", item.getTfsURL());
            dependencyMap.put("targetIcon", item.getTfsItemTypeIcon());
        }
    }
}
