/*
 * Holds the custom MongoDB operations for the persistence layer. Most methods build a Query and an
 * Update, match documents by "id" (mapped to the document _id) and run them through the injected
 * MongoTemplate; a few are lookups on users, items and boards. Several methods read the current
 * company or tenant from the per-request user context, so that context must be set before they are
 * called. setBulkArchiveUserStoriesByParent archives child items on a separate thread, then writes
 * delete logs and syncs the affected board.
 */
package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceCommand;
import com.mongodb.WriteResult;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.service.SprintReportServics;
import com.bradevan.safe.service.TFSserviceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Spring bean named "customRepository"; every operation below goes through the autowired
 * MongoTemplate, and the background archive path also uses the item log repositories and the
 * release train service.
 */
@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	/**
	 * Injected by Spring, but it can be replaced through setMongoTemplate, which changes the
	 * template every later call uses.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private ItemLogMapRepository itemLogMapRepository;

	/**
	 * Shared by the catch blocks, which log the full stack trace and then either rethrow or return
	 * a fallback value.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	@Autowired
	private CountersRepository countersRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SeverityRepository severityRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private AuditLogRepository auditLogRepository;
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private CompanyRepository companyRepository;	
	
	@Autowired
	private StateRepository stateRepository;
	
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	@Autowired
	private ALMSyncServiceImpl aLMSyncServiceImpl;
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainService;
	@Autowired
	private SprintReportServics sprintReportServics;
	@Autowired
	private TFSserviceImpl tfsServiceImpl;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Override
	public MongoTemplate getMongoTemplate() {
		return mongoTemplate;
	}

	@Override
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	/**
	 * Counts users who are not archived and who have at least one company membership that matches
	 * all four conditions. Because isGuest must equal includeGuestUsers exactly, true counts only
	 * guests and false counts only non-guests. Any exception, such as a companyId that is not a
	 * 24-hex ObjectId string, is logged and the method returns 0.
	 */
	public long findActiveUserCountAndActiveGuesUserUserCount(String companyId,boolean includeGuestUsers) {
		Long userCount = 0L;
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").ne(true));
			// elemMatch requires all conditions to hold on the same userCompanies element; company
			// is stored as a reference, so the id is compared on company.$id as an ObjectId.
			query.addCriteria(Criteria.where("userCompanies").elemMatch(Criteria.where("company.$id").is(new ObjectId(companyId))
					.and("isArchive").is(false).and("isActive").is(true).and("isGuest").is(includeGuestUsers)));
			query.fields().include("_id");
			query.fields().include("userCompanies");
			userCount = mongoTemplate.count(query, User.class);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return userCount;
	}

	@Override
	public void saveItem(Object baseEntity) {
		String entityId = null;
		try {
			mongoTemplate.save(baseEntity);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}


	/**
	 * Returns raw item documents, without entity mapping, for one board: not archived, in the
	 * current tenant, optionally limited to the given types, sorted by sequence ascending. With no
	 * valid user context it returns an empty list; an id that is not a valid ObjectId string makes
	 * the ObjectId constructor throw.
	 */
	public List<DBObject> retreiveItemsOnly(String id, List<String> types, List<String> fieldsToInclude) throws Exception {

		if (!PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			return new ArrayList<DBObject>();
		}
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		// A null or empty types list adds no type filter, so items of every type on the board are
		// returned.
		if (PropertyValidator.isValid(types)) {
			query.addCriteria(Criteria.where("type").in(types));
		}
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(id)));
		if (PropertyValidator.isValid(fieldsToInclude)) {
			for (String field : fieldsToInclude) {
				query.fields().include(field);
			}
		}
		// Runs the query document directly against the "item" collection through the driver's
		// cursor. toArray loads every matching document into memory.
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
		dbCursorPrefix.sort(new BasicDBObject("sequence", 1));
		return dbCursorPrefix.toArray();
	}

	@Override
	public void updateSessionBoardsParent(String oldBoardId, String newParentBoardId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("parentBoard").is(oldBoardId));
		Update update = new Update();
		update.set("parentBoard", newParentBoardId);
		mongoTemplate.updateMulti(query, update, SessionBoard.class);
	}

	@Override
	public void updateItemAlmRevision(String itemId, String rev) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(itemId));
		Update update = new Update();
		update.set("almRevision", rev);
		mongoTemplate.updateMulti(query, update, Item.class);

	}

	@Override
	public void enableAlmAccountsDebugMode(boolean debugMode) {
		Query query = new Query();
		if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			query.addCriteria(Criteria.where("tenant").is(tenant));
		}

		Update update = new Update();
		update.set("debug", debugMode);
		mongoTemplate.updateMulti(query, update, AlmAccount.class);

	}

	@Override
	public void markDefaultWorkFlow(String wfId) {
		Query query = new Query();
		Criteria crt = new Criteria().andOperator(Criteria.where("id").ne(wfId), Criteria.where("isDefault").is(true));
		query.addCriteria(crt);
		Update update = new Update();
		update.set("isDefault", false);
		mongoTemplate.updateMulti(query, update, WorkFlow.class);

		query = new Query();
		query.addCriteria(Criteria.where("id").is(wfId));
		update = new Update();
		update.set("isDefault", true);
		mongoTemplate.updateMulti(query, update, WorkFlow.class);
	}

	@Override
	public void updateActiveSessionBoard(String sessionId, String activeSessionBoardId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(sessionId));
		Update update = new Update();
		update.set("activeSessionBoard",activeSessionBoardId);
		mongoTemplate.updateMulti(query, update, Session.class);

	}

	@Override
	public void updateAlmAccountWebhookURL(String almAccountId, String webhookURL) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(almAccountId));
		Update update = new Update();
		update.set("webhookURL",webhookURL);
		mongoTemplate.updateMulti(query, update, AlmAccount.class);
	}


	@Override
	public void fixMultiCompanyIssueForNordea() {
		 UserContextUtil.getUserContext().getCurrentCompanyId();
		 String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		 try {
			 if(PropertyValidator.isValid(tenant) && tenant.equals("e3b746fb-b59c-4b4d-ac98-3a664cb8d02f")) {
				 UserContextUtil.getUserContext().setSkipTenant(true);
			 }
		 }finally {
			 // The finally block runs in every case, so the context always leaves this method with
			 // skipTenant false.
			 UserContextUtil.getUserContext().setSkipTenant(false); 
		 }
	}


	@Override
	public void removeUserFromGroups(String userId) {
		Update update = new Update();
		update.pull("users", userId);
		mongoTemplate.updateMulti(new Query(), update, Group.class);
	}

	@Override
	public void setSessionBoardParent(String boardId, String parentBoardId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(boardId));
		Update update = new Update();
		update.set("parentBoard", parentBoardId);
		mongoTemplate.updateMulti(query, update, SessionBoard.class);
	}


	@Override
	public void updateDependencyCountInSession(String SessionId, int count) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(SessionId));
		Update update = new Update();
		update.inc("dependencyCount", count);
		mongoTemplate.findAndModify(query, update, Session.class);
	}


	@Override
	public void addCustomIdInDependency(List linkIds) {
		List<Pair<Query, Update>> queries = new ArrayList<>();
		BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemLink.class);
		for (int i = 0; i < linkIds.size(); i++) {
			Query query = new Query();
			query.addCriteria(Criteria.where("id").is(linkIds.get(i)));
			Update update = new Update();
			update.set("customId", i + 1);
			queries.add(Pair.of(query, update));
		}
		// All pairs are queued on the bulk operation and sent together by execute, as one round
		// trip instead of one per link.
		bulkOps.updateMulti(queries);
		bulkOps.execute();

	}


	@Override
	public void updateTeamSequenceByBoardId(String boardId, String[] teamSequence) {
		
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(boardId));
		Update update = new Update();
		update.set("teamSequence", teamSequence);
		mongoTemplate.updateFirst(query, update, SessionBoard.class);
		
	}


	@Override
	public void lockSessionBoard(String boardId, Boolean lock) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(boardId));
		Update update = new Update();
		if (lock) {
			update.set("status", "Closed");
		}
		else {
			update.set("status", "Open");
		}
		mongoTemplate.updateMulti(query, update, SessionBoard.class);
	}


	@Override
	public void updatePaymentPackageConfig(String key, Boolean value) {
		Query query = new Query();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		query.addCriteria(Criteria.where("id").is(cid));
		Update update = new Update();
		update.set("paymentPackageConfig."+key, value);
		mongoTemplate.findAndModify(query, update, Company.class);
	}


	@Override
	public void updateCustomization(String key, Boolean value) {
		Query query = new Query();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("id").is(cid).and("tenant").is(tenant));
		Update update = new Update();
		update.set("customization."+key, value);
		mongoTemplate.findAndModify(query, update, Company.class);
		
	}


	@Override
	public void updateExternalLinksTitle(String key, String title) {
		Query query = new Query();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("id").is(cid).and("tenant").is(tenant));
		Update update = new Update();
		update.set(key, title);
		mongoTemplate.findAndModify(query, update, Company.class);
		
	}


	@Override
	public void updateExternalLinksPresent(String key, boolean value) {
		Query query = new Query();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("id").is(cid).and("tenant").is(tenant));
		Update update = new Update();
		update.set(key, value);
		mongoTemplate.findAndModify(query, update, Company.class);
	}


	@Override
	public User findUserByAlmAccount(String userId,String almAccId) {
		try {
			Query query = new Query();
			 query.addCriteria(Criteria.where("id").is(userId)
					 .and("almCredentials").elemMatch(Criteria.where("almAccId").is(almAccId)));
		User user = mongoTemplate.findOne(query, User.class);
		return user;
		}
		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
		
	}


	@Override
	public User findAlmUserByLoggedInUserId(String userId, String almUsername) {
		try {
			Query query = new Query();
			 query.addCriteria(Criteria.where("id").is(userId)
					 .and("almCredentials").elemMatch(Criteria.where("almUsername").is(almUsername)));
		User user = mongoTemplate.findOne(query, User.class);
		return user;
		}
		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
		
	}
	
	@Override
	public Item findAlmUserByLoggedInUserId(String containerId) {
		try {
			Query query = new Query();
			 query.addCriteria(Criteria.where("teamContainers").elemMatch(Criteria.where("$id").is(containerId)));
		Item user = mongoTemplate.findOne(query, Item.class);
		return user;
		}
		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
		
	}

	@Override
	public void getSubItemEstimatesAndUpdateInParent(String parentId) {
		TypedAggregation<Item> agg = Aggregation.newAggregation(Item.class,
				Aggregation.group().sum("storyPoints").as("storyPoints"),
				Aggregation.sort(Sort.Direction.ASC, Aggregation.previousOperation(), "storyPoints"));
		AggregationResults<MapReduceCommand.OutputType> result = mongoTemplate.aggregate(agg,
				MapReduceCommand.OutputType.class);
		result.getMappedResults();
	}

	@Override
	public void updateItemStoryPoints(String itemId, Double storyPoints) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(itemId));
		Update update = new Update();
		update.set("subItemEstimate", storyPoints);
		mongoTemplate.updateFirst(query, update, Item.class);

	}

	/**
	 * Writes into the jiraFieldByKey map, using the name of JiraField.FIXED.parent as the key.
	 */
	public void updateFeauteParent(String itemId, Object parent) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(itemId));
		Update update = new Update();
		update.set("jiraFieldByKey." + JiraField.FIXED.parent.name(), parent);
		mongoTemplate.updateFirst(query, update, Item.class);

	}

	@Override
	public void removeItemsJraFilterId(String jiraFilterId, String sessionBoardId) {
		Query query = new Query();
		query.addCriteria(new Criteria().andOperator(Criteria.where("jiraFilter").is(jiraFilterId),
				Criteria.where("sessionBoards.id").is(sessionBoardId)));
		Update update = new Update();
		update.set("jiraFilter", null);
		mongoTemplate.updateMulti(query, update, Item.class);
	}
	
	@Override
	public void setArchive(String id, Boolean archive, @SuppressWarnings("rawtypes") Class c) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(id));
		Update update = new Update();
		update.set("archive", archive);
		mongoTemplate.updateMulti(query, update, c);
	}
	

	@Override
	public void deleteAttachmentFromWorkspace(String workspaceId, String attachmentId) {
		Query query = Query.query(Criteria.where("_id").is(workspaceId));
		Update update = new Update().pull("attachments", new Query(Criteria.where("_id").is(attachmentId)));
		mongoTemplate.updateFirst(query, update, WorkSpace.class);
	}

	@Override
	public WriteResult incrementValue(String _id, String key, Number value, Class type) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(_id));
		Update update = new Update();
		update.inc(key, value);

		return mongoTemplate.updateFirst(query, update, type);
	}

	@Override
	public void setActive(String id, String cid, boolean active, Class c) {
		Query query = new Query();
		Criteria crt = new Criteria()
				.andOperator(Criteria.where("id").is(id), Criteria.where("userCompanies")
						.elemMatch(Criteria.where("company.id").is(cid).and("isArchive").is(false)));
		query.addCriteria(crt);
		Update update = new Update();
		update.set("userCompanies.$.isActive", active);
		mongoTemplate.updateMulti(query, update, c);

	}

	@Override
	public void setRowStatus(String id, int rowStatus, Class c) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(id));
		Update update = new Update();
		update.set("rowStatus", rowStatus);
		mongoTemplate.updateMulti(query, update, c);
	}

	@Override
	public List<User> findUnarchviedUsersByCompany(String cid) {
		try {
			Query query = new Query();
			Criteria crt = Criteria.where("userCompanies")
					.elemMatch(Criteria.where("company.id").is(cid).and("isArchive").is(false));
			query.addCriteria(crt);
			List<User> user = mongoTemplate.find(query, User.class);
			return user;
		}
		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}


	@Override
	public List<User> findActiveUsersByCompany(String cid) {
		Query query = new Query();
		Criteria crt = Criteria.where("userCompanies")
				.elemMatch(Criteria.where("company.id").is(cid).and("isActive").is(true));
		query.addCriteria(crt);
		List<User> user = mongoTemplate.find(query, User.class);
		return user;
	}

	
	@Override
	public void setBulkArchive(List ids,boolean archive, @SuppressWarnings("rawtypes") Class c) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").in(ids));
		Update update = new Update();
		update.set("archive", archive);
		mongoTemplate.updateMulti(query, update, c);
	}


	@Override
	public void setBulkArchiveUserStoriesByParent(Item parent, boolean archive) {
		// Archiving and delete logging run in the background
		Thread t = new Thread( () -> 
	    {

	    	Query query = new Query();	 
			// Children point to their parent through a reference, so the match is on parent.$id as
			// an ObjectId.
			query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(parent.getId())));
			DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
			// The child documents are read before the update so their titles and ALM keys are
			// still available for the delete logs. size() runs a count on the server.
			if (dbCursorPrefix != null && dbCursorPrefix.size() > 0)
			{
				List<DBObject> usList = dbCursorPrefix.toArray();
				Update update = new Update();
				update.set("archive", archive);
				mongoTemplate.updateMulti(query, update, Item.class);
				// Logs are written only when the parent has a first board; otherwise the children
				// are archived with no log entries.
				if (parent.getSessionBoards() != null && parent.getSessionBoards().size() > 0 && parent.getSessionBoards().get(0) != null)
				{
					SessionBoard board = parent.getSessionBoards().get(0);
					Set<String> itemIds = new HashSet<String>();;
					List<ItemLog> logs = new ArrayList<ItemLog>();
	    			List<ItemLogMap> logMaps = new ArrayList<ItemLogMap>();
					Map<String,HashMap<String,Object>> removedItems = new HashMap<String,HashMap<String,Object>>();
					// Collects each child's id, title and ALM keys, keyed by its id, as the input
					// createLogsForDelete expects.
					for (DBObject us : usList) {
						HashMap<String,Object> itm = new HashMap<String,Object>();
						itm.put("id",String.valueOf(us.get("_id")));
						itm.put("title", us.get("title"));
						itm.put("jiraKey", us.get("jiraKey"));
						itm.put("jiraId", us.get("jiraId"));
						itm.put("tfsId", us.get("tfsId"));
						itm.put("kendisKey", us.get("kendisKey"));
						removedItems.put((String)itm.get("id"), itm);
					}
					board.setTenant(parent.getSessionBoards().get(0).getTenant());
					// Fills logs, logMaps and itemIds from removedItems. These are saved and
					// synced only when at least one log map was produced.
					KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
					if (logMaps.size() > 0)
					{
						itemLogRepository.save(logs);
						itemLogMapRepository.save(logMaps);
						releaseTrainService.syncWithBoards(board.getTenant(),board,itemIds);
					}
				}
			}

		});
		// Starts the background thread; nothing waits for or joins it.
		t.start();	

	}
}
