package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceCommand;
import com.mongodb.WriteResult;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.service.SprintReportServics;
import com.bradevan.safe.service.TFSserviceImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ItemLogRepository itemLogRepository;

    @Autowired
    private ItemLogMapRepository itemLogMapRepository;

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
    private RiskRepository riskRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Override
    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    @Override
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * includeGuestUsers is tested for equality, so true counts only guest memberships and false
     * counts only non-guest ones, never both. If the query fails, the error is logged and 0 is
     * returned.
     */
    public long findActiveUserCountAndActiveGuesUserUserCount(String companyId, boolean includeGuestUsers) {
        Long userCount = 0L;
        try {
            Query query = new Query();

            query.addCriteria(Criteria.where("archive").ne(true));
            query.addCriteria(Criteria.where("userCompanies.company.$id").is(new ObjectId(companyId)));
            query.addCriteria(Criteria.where("userCompanies.isArchive").is(false));
            query.addCriteria(Criteria.where("userCompanies.isActive").is(true));
            query.addCriteria(Criteria.where("userCompanies.isGuest").is(includeGuestUsers));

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
        }
    }

    /**
     * stores TTL objects
     */
    public void saveItemTTL(final Map<String,Object> data, final long ttlSeconds) {
        // The TTL index is built only when this call creates the collection. If the collection
        // already exists without the index, documents inserted here never expire.
        String collection= EnumKendis.DUPLICATE_ITEMS.name();
        if(!mongoTemplate.collectionExists(collection)){
            mongoTemplate.createCollection(collection);

            // An expire of 0 seconds makes each document expire at its own expireAt time rather
            // than after a fixed delay. The server removes expired documents on a background pass,
            // not at the exact moment.
            Index index = new Index().on("expireAt", Sort.Direction.ASC)
                    .expire(0L, TimeUnit.SECONDS);
            mongoTemplate.indexOps(collection).ensureIndex(index);
        }
        Document doc =new Document(data);
        // For example, ttlSeconds = 3600 sets expireAt to now plus 3,600,000 ms. Multiplying by
        // the long 1000L keeps large values from overflowing int arithmetic.
        doc.put("expireAt",new Date(System.currentTimeMillis()+ttlSeconds*1000L));
        mongoTemplate.insert(doc, collection);
    }


    /**
     * Matches _id against the string as given. An id stored as an ObjectId would not match, and an
     * empty list is returned when nothing is found.
     */
    public List<DBObject> findItemTTL(final String id) {
        String collection= EnumKendis.DUPLICATE_ITEMS.name();
        List<DBObject> result = null;
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(id));

        DBCursor cursor = mongoTemplate.getCollection(collection).find(query.getQueryObject());
        result = cursor.toArray();
        cursor.close();
        return result;
    }


    /**
     * Returns an empty list when there is no user context. Otherwise it returns the unarchived
     * items of the current tenant on the given session board, sorted by ascending sequence. An
     * empty types list means no type filter, and an empty fieldsToInclude means all fields are
     * returned.
     */
    public List<DBObject> retreiveItemsOnly(String id, List<String> types, List<String> fieldsToInclude) throws Exception {
        if (!PropertyValidator.isValid(UserContextUtil.getUserContext()))
            return new ArrayList<DBObject>();

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        if (PropertyValidator.isValid(types))
            query.addCriteria(Criteria.where("type").in(types));

        //use ObjectId so that we dont have to remove dollars from attribute name
        query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(id)));

        if (PropertyValidator.isValid(fieldsToInclude)) {
            for (String field : fieldsToInclude
                    ) {
                query.fields().include(field);
            }
        }

        DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
        dbCursorPrefix.sort(new BasicDBObject("sequence",1));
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

        // With no user context or current company, the query has no criteria, and the debug flag
        // is set on every AlmAccount in every tenant.
        if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            query.addCriteria(Criteria.where("tenant").is(tenant));
        }

        Update update = new Update();
        update.set("debug", debugMode);
        mongoTemplate.updateMulti(query, update, AlmAccount.class);
    }

    /**
     * Clears every other default first and then sets the given one, so at most one workflow is
     * left marked default. Neither query filters by tenant, and between the two updates no
     * workflow is default.
     */
    @Override
    public void markDefaultWorkFlow(String wfId) {
        Query query = new Query();
        // Excluding wfId keeps the target's flag from being switched off and on again.
        Criteria crt = new Criteria().andOperator(
                Criteria.where("id").ne(wfId),
                Criteria.where("isDefault").is(true)
        );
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

    public void updateKendisOnlyCreateEnabled(String sessionId, Boolean kendisOnlyCreateEnabled) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(sessionId));

        Update update = new Update();
        update.set("kendisOnlyCreateEnabled", kendisOnlyCreateEnabled);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    @Override
    public void updateActiveSessionBoard(String sessionId, String activeSessionBoardId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(sessionId));

        Update update = new Update();
        update.set("activeSessionBoard", activeSessionBoardId);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    @Override
    public void updateAlmAccountWebhookURL(String almAccountId, String webhookURL) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(almAccountId));

        Update update = new Update();
        update.set("webhookURL", webhookURL);
        mongoTemplate.updateMulti(query, update, AlmAccount.class);
    }

    @Override
    public void fixMultiCompanyIssueForNordea() {
        UserContextUtil.getUserContext().getCurrentCompanyId();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        try {
            if (PropertyValidator.isValid(tenant)) {
                if (tenant.equals("e3b746fb-b59c-4b4d-ac98-3a664cb8d02f")) {
                    UserContextUtil.getUserContext().setSkipTenant(true);
                }
            }
        } finally {
            UserContextUtil.getUserContext().setSkipTenant(false);
        }
    }

    /**
     * removes user from groups
     *
     * @param userId
     */
    @Override
    public void removeUserFromGroups(String userId) {
        Update update = new Update();
        update.pull("users", userId);

        // The empty query matches every group, and pull removes every occurrence of userId from
        // each group's users list.
        mongoTemplate.updateMulti(new Query(), update, Group.class);

    }

    /**
     * sets the parent board
     *
     * @param boardId
     * @param parentBoardId
     */

    @Override
    public void setSessionBoardParent(String boardId, String parentBoardId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(boardId));

        Update update = new Update();
        update.set("parentBoard", parentBoardId);

        mongoTemplate.updateMulti(query, update, SessionBoard.class);

    }

    /**
     * increments the dependency count of the session
     *
     * @param SessionId
     * @param count
     */

    @Override
    public void updateDependencyCountInSession(String SessionId, int count) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(SessionId));

        Update update = new Update();
        update.inc("dependencyCount", count);
        mongoTemplate.findAndModify(query, update, Session.class);

    }

    /**
     * assigns sequential custom ids to the given links
     *
     * @param linkIds
     */

    @Override
    public void addCustomIdInDependency(List linkIds) {
        List<Pair<Query, Update>> queries = new ArrayList<>();
        // Unordered mode lets the server apply the updates in any order. This is fine here because
        // each update targets a different id.
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemLink.class);
        for (int i = 0; i < linkIds.size(); i++) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(linkIds.get(i)));
            Update update = new Update();
            update.set("customId", i + 1);
            queries.add(Pair.of(query, update));

        }
        bulkOps.updateMulti(queries);
        bulkOps.execute();
    }


    @Override
    public void updateTeamSequenceByBoardId(String boardId, String[] teamSequence) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(boardId));

        Update update = new Update();
        update.set("teamSequence", teamSequence);

        // Only the first matching board is changed, and the whole teamSequence array is replaced.
        mongoTemplate.updateFirst(query, update, SessionBoard.class);

    }

    @Override
    public void lockSessionBoard(String boardId, Boolean lock) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(boardId));

        Update update = new Update();

        // lock must not be null, because unboxing a null Boolean throws NullPointerException.
        if (lock)
            update.set("status", "Closed");
        else
            update.set("status", "Open");

        mongoTemplate.updateMulti(query, update, SessionBoard.class);

    }

    @Override
    public void updatePaymentPackageConfig(String key, Boolean value) {
        Query query = new Query();

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

        query.addCriteria(Criteria.where("id").is(cid));

        Update update = new Update();

        // key becomes a nested path under paymentPackageConfig, so any dots in key create deeper
        // levels. Only the company id is matched here, not the tenant.
        update.set("paymentPackageConfig." + key, value);

        mongoTemplate.findAndModify(query, update, Company.class);
    }


    @Override
    public void updateCustomization(String key, Boolean value) {
        Query query = new Query();

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();


        query.addCriteria(Criteria.where("id").is(cid).and("tenant").is(tenant));

        Update update = new Update();

        // key is appended under customization, and the company must match both the current id and
        // the current tenant.
        update.set("customization." + key, value);

        mongoTemplate.findAndModify(query, update, Company.class);
    }

    @Override
    public void updateExternalLinksTitle(String key, String title) {
        Query query = new Query();

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();


        query.addCriteria(Criteria.where("id").is(cid).and("tenant").is(tenant));

        Update update = new Update();

        // key is used as the complete field path on the company document, not as a sub-key under a
        // fixed parent.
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

        // As above, key is the complete field path that gets overwritten on the company document.
        update.set(key, value);

        mongoTemplate.findAndModify(query, update, Company.class);
    }

    @Override
    public User findUserByAlmAccount(String userId, String almAccId) {
        try {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(userId).and("almCredentials").elemMatch(Criteria.where("almAccId")
                    .is(almAccId)));

            User user = mongoTemplate.findOne(query, User.class);

            return user;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public User findAlmUserByLoggedInUserId(String userId, String almUsername) {
        try {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(userId).and("almCredentials").elemMatch(Criteria.where("almUsername")
                    .is(almUsername)));

            User user = mongoTemplate.findOne(query, User.class);

            return user;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public Item findAlmUserByLoggedInUserId(String containerId) {
        try {
            Query query = new Query();

            query.addCriteria(Criteria.where("teamContainers").elemMatch(Criteria.where("$id")
                    .is(containerId)));

            Item user = mongoTemplate.findOne(query, Item.class);

            return user;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public void getSubItemEstimatesAndUpdateInParent(String parentId) {
        TypedAggregation<Item> agg = Aggregation.newAggregation(Item.class,
                Aggregation.group().sum("storyPoints").as("storyPoints"), Aggregation.sort(Sort.Direction.ASC,
                        Aggregation.previousOperation(), "storyPoints"));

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

    public void updateFeauteParent(String itemId, Object parent) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(itemId));

        Update update = new Update();
        // The parent is written into the jiraFieldByKey map under the name of the FIXED parent
        // field.
        update.set("jiraFieldByKey." + JiraField.FIXED.parent.name(), parent);

        mongoTemplate.updateFirst(query, update, Item.class);

    }

    @Override
    public void removeItemsJraFilterId(String jiraFilterId, String sessionBoardId) {
        Query query = new Query();
        query.addCriteria(new Criteria().andOperator(
                Criteria.where("jiraFilter").is(jiraFilterId),
                Criteria.where("sessionBoards.id").is(sessionBoardId)
        ));

        Update update = new Update();
        // The field is kept and set to null rather than removed from the document.
        update.set("jiraFilter", null);

        mongoTemplate.updateMulti(query, update, Item.class);
    }

    /**
     * The class c decides which collection is updated. Every document with that id gets the
     * archive flag.
     */
    @Override
    public void setArchive(String id, Boolean archive, Class c) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));

        Update update = new Update();
        update.set("archive", archive);
        mongoTemplate.updateMulti(query, update, c);
    }

    @Override
    public void deleteAttachmentFromWorkspace(String workspaceId, String attachmentId) {

        Query query = Query.query(Criteria.where("_id").is(workspaceId));

        // Removes every attachment whose _id equals attachmentId from the workspace's attachments
        // array.
        Update update = new Update().pull("attachments", new Query(Criteria.where("_id").is(attachmentId)));

        mongoTemplate.updateFirst(query, update, WorkSpace.class);
    }

    /**
     * key may be any dotted path. A missing field is created with the given value, and only the
     * first matching document is changed.
     */
    @Override
    public WriteResult incrementValue(String _id, String key, Number value, Class type) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(_id));

        Update update = new Update();
        update.inc(key, value);
        return mongoTemplate.updateFirst(query, update, type);
    }

    /**
     * The positional $ writes isActive into the userCompanies entry matched by the query
     * conditions, leaving the user's other company entries untouched.
     */
    @Override
    public void setActive(String id, String cid, boolean active, Class c) {
        Query query = new Query();
        Criteria crt = new Criteria().andOperator(
                Criteria.where("id").is(id),
                Criteria.where("userCompanies.company.id").is(cid),
                Criteria.where("userCompanies.isArchive").is(false)
        );
        // All three conditions must hold. A membership that is archived for that company is left
        // as it is.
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

    /**
     * Statuses still referenced by some record are kept and flagged isDeleted, while unreferenced
     * ones are removed outright; both writes are limited to the given tenant. A null
     * collectionType is treated as General. An empty collectionType skips the usage lookup, so
     * every id is treated as unused and deleted.
     */
    @Override
    public void markStatusAsDelete(Collection ids, String collectionType, final String tenant) {

        Set<Object> usedStatusIds = new HashSet<>();

        if (!"".equals(collectionType)) {
            if (WorkFlow.WorkFlowType.General.name().equals(collectionType) || collectionType == null) {
                //backlog status
                getUsedStatusIdsByAggregation(null, ids, usedStatusIds, tenant, BacklogItem.class);
                //Item status
                getUsedStatusIdsByAggregation(null, ids, usedStatusIds, tenant, Item.class);
            } else if (WorkFlow.WorkFlowType.Dependency.name().equals(collectionType)) {
                //ItemLink
                getUsedStatusIdsByAggregation("wfStatus.$id", ids, usedStatusIds, tenant, ItemLink.class);
                //ItemJiraDependency
                getUsedStatusIdsByAggregation("wfStatus.$id", ids, usedStatusIds, tenant, ItemJiraDependency.class);
            } else if(WorkFlow.WorkFlowType.Risk.name().equals(collectionType)) {
                //Risk
                getUsedStatusIdsByAggregation(null, ids, usedStatusIds, tenant, Risk.class);
                //RiskRegister
                getUsedStatusIdsByAggregation(null, ids, usedStatusIds, tenant, RiskRegister.class);
            }else{
                // Other StatusWorkFlowPojos
                getUsedStatusIdsByAggregation(null, ids, usedStatusIds, tenant, BaseItem.class);
            }
        }

        // Identify unused statuses
        List<Object> unusedStatusIds = new ArrayList<>();
        // Any id that no usage lookup reported lands here for hard deletion, so a missed lookup
        // means a status is removed even though records still point at it.
        for (Object id : ids) {
            if (!usedStatusIds.contains(id)) {
                unusedStatusIds.add(id);
            }
        }

        // Mark used statuses as deleted
        if (!usedStatusIds.isEmpty()) {
            Query updateQuery = new Query();
            updateQuery.addCriteria(Criteria.where("id").in(usedStatusIds));
            updateQuery.addCriteria(Criteria.where("tenant").is(tenant));
            Update update = new Update();
            update.set("isDeleted", true);
            mongoTemplate.updateMulti(updateQuery, update, Status.class);
            LOGGER.debug("marked deleted statuses [" + tenant + "] : " + usedStatusIds.toString());
        }

        // Remove unused statuses
        if (!unusedStatusIds.isEmpty()) {
            Query deleteQuery = new Query();
            deleteQuery.addCriteria(Criteria.where("id").in(unusedStatusIds));
            deleteQuery.addCriteria(Criteria.where("tenant").is(tenant));
            mongoTemplate.remove(deleteQuery, Status.class);
            LOGGER.debug("removed statuses [" + tenant + "]: " + unusedStatusIds.toString());
        }
    }
}
