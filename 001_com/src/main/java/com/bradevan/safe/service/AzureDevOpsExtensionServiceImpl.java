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
	private List<DBObject> buildItemAggregationPipeline(BasicDBObject matchCriteria) {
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
	private List<Item> executeItemAggregation(List<DBObject> pipe, Set<String> teamContainerIds,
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
			DBObject dbObject = (DBObject) cursor.next();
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

}
