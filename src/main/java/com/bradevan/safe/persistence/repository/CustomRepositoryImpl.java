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
import com.bradevan.safe.utils.Constants;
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
import com.mongodb.AggregationOptions;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.utils.KendisUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PushSender;
import java.text.DateFormat;
import com.mongodb.BasicDBList;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.TeamContainer;
import java.util.Collections;
import java.util.stream.Collectors;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.LockedObject;
import org.springframework.http.HttpStatus;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.UUID;
import org.json.JSONObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import java.lang.reflect.Type;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import java.util.LinkedList;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import java.time.Instant;
import com.bradevan.safe.persistence.entity.BoardFilter;
import java.util.Objects;
import java.util.regex.Pattern;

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
                Criteria.where("userCompanies").elemMatch(Criteria.where("company.id").is(cid).and("isArchive").is(false))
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

    /**
     * Adds to usedStatusIds the distinct values of the given property (by default "status.$id")
     * found in documents of the tenant whose value is in ids, and returns the same set. On any
     * error it logs and rethrows, so callers never act on a partial set.
     */
    private Set<Object> getUsedStatusIdsByAggregation(String property, Collection ids, Set<Object> usedStatusIds, String tenant, Class<?> entityClass) {
        Cursor cursor = null;
        try {
            if (property == null) {
                property = "status.$id";
            }

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(entityClass));

            // allowDiskUse lets the $group stage spill to disk instead of failing on a large
            // collection.
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

            // Aggregation pipeline
            BasicDBObject in = new BasicDBObject("$in", ids);
            DBObject match = new BasicDBObject("$match", new BasicDBObject(property, in).append("tenant", tenant));
            // Grouping on the property yields one result per distinct value, so each used id is
            // read only once.
            DBObject group = new BasicDBObject("$group", BasicDBObject.parse("{ _id: '$" + property + "' }"));
            // $toString turns every grouped id into a string, so the loop below can cast statusId
            // to String whatever the stored type was.
            DBObject project = new BasicDBObject(BasicDBObject.parse("{ $project: { statusId: {'$toString':'$_id'}, _id: 0 } }"));
            List<DBObject> pipeline = Arrays.asList(match, group, project);

            // Return extracted ids only
            cursor = collection.aggregate(pipeline, ao);
            while (cursor.hasNext()) {
                DBObject o = cursor.next();
                String id = (String) o.get("statusId");
                // A string that is a valid 24-hex ObjectId goes back in as an ObjectId; any other
                // string stays a string. The set can therefore hold both types.
                usedStatusIds.add(ObjectId.isValid(id) ? new ObjectId(id) : id);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new RuntimeException(e);
        } finally {
            // Closing in finally frees the server-side cursor even when iteration throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return usedStatusIds;
    }

    @Override
    public List<User> findUnarchviedUsersByCompany(String cid) {
        try {
            Query query = new Query();
            Criteria crt = Criteria.where("userCompanies")
                    .elemMatch(Criteria.where("company.id").is(cid).and("isArchive").is(false));
            query.addCriteria(crt);

            return mongoTemplate.find(query, User.class);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public List<User> findActiveUsersByCompany(String cid) {
        Query query = new Query();
        Criteria crt = Criteria.where("userCompanies")
                .elemMatch(Criteria.where("company.id").is(cid).and("isActive").is(true));
        query.addCriteria(crt);
        return mongoTemplate.find(query, User.class);
    }

    // Sets the archive flag on all documents of the given class whose id is in the list.
    @Override
    public void setBulkArchive(List ids, boolean archive, Class c) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").in(ids));
        Update update = new Update();
        update.set("archive", archive);
        mongoTemplate.updateMulti(query, update, c);
    }

    // Sets the archive flag on the children of the given item and logs them as removed, in a background thread.
    @Override
    public void setBulkArchiveUserStoriesByParent(Item parent, boolean archive) {
        // Runs on a new thread. The caller returns before the update or logging is done, and an
        // exception here ends the thread without reaching the caller.
        Thread t = new Thread(() -> {
            Query query = new Query();
            query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(parent.getId())));

            // The children are read before the update so the delete logs can record their titles
            // and keys. parent.$id is matched as an ObjectId, so the parent id must be a valid hex
            // id.
            DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
            // With no children, nothing is updated, logged or synced.
            if (dbCursorPrefix != null && dbCursorPrefix.size() > 0) {
                List<DBObject> usList = dbCursorPrefix.toArray();
                Update update = new Update();
                update.set("archive", archive);
                mongoTemplate.updateMulti(query, update, Item.class);

                // Logs are written only when the parent's first session board is present, and that
                // board is the one logged against.
                if (parent.getSessionBoards() != null && parent.getSessionBoards().size() > 0 && parent.getSessionBoards().get(0) != null) {
                    SessionBoard board = parent.getSessionBoards().get(0);
                    Set<String> itemIds = new HashSet<>();
                    List<ItemLog> logs = new ArrayList<>();
                    List<ItemLogMap> logMaps = new ArrayList<>();
                    Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                    for (DBObject us : usList) {
                        HashMap<String, Object> itm = new HashMap<>();
                        // String.valueOf turns the ObjectId into its hex string, which is also
                        // used as the key in removedItems.
                        itm.put("id", String.valueOf(us.get("_id")));
                        itm.put("title", us.get("title"));
                        itm.put("jiraKey", us.get("jiraKey"));
                        itm.put("jiraId", us.get("jiraId"));
                        itm.put("tfsId", us.get("tfsId"));
                        itm.put("kendisKey", us.get("kendisKey"));
                        removedItems.put((String) itm.get("id"), itm);
                    }
                    board.setTenant(parent.getSessionBoards().get(0).getTenant());
                    KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                    // Logs are saved and boards synced only when createLogsForDelete produced at
                    // least one log map.
                    if (logMaps.size() > 0) {
                        itemLogRepository.save(logs);
                        itemLogMapRepository.save(logMaps);
                        releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Runs on a new thread: it logs the items as deleted against the first item's first session
     * board, then removes them. The first item must have a non-empty session board list, or the
     * thread ends before anything is removed.
     */
    public void saveLogsForDeletedItems(List<Item> items) {
        Thread t = new Thread(() -> {
            if (PropertyValidator.isValid(items)) {
                Set<String> itemIds = new HashSet<>();
                SessionBoard board = null;
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                List<String> deleted = new ArrayList<>();
                for (Item item : items) {
                    if (board == null) {
                        board = item.getSessionBoards().get(0);
                    }
                    HashMap<String, Object> itm = new HashMap<>();
                    itm.put("id", item.getId());
                    itm.put("title", item.getTitle());
                    itm.put("jiraKey", item.getJiraKey());
                    itm.put("jiraId", item.getJiraId());
                    itm.put("tfsId", item.getTfsId());
                    itm.put("kendisKey", item.getKendisKey());
                    removedItems.put((String) itm.get("id"), itm);
                    deleted.add(item.getId());
                }
                KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                if (logMaps.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                }
                // Removal comes after logging, so the logs are built from the items as they were.
                // It also runs when no log map was produced, and deleteItems removes the children
                // of these ids too.
                deleteItems(deleted, null);
            }
        });
        t.start();
    }

    /**
     * Removes items whose _id, or whose parent.$id, is one of ids or id, so direct children go
     * with their parents. It logs and returns on any error.
     */
    public void deleteItems(Collection<String> ids, String id) {
        try {
            Query query = new Query();
            List<Boolean> archive = new ArrayList<>();
            archive.add(true);
            archive.add(false);
            // Listing true, false and null matches archived items, unarchived items and items with
            // no archive field at all.
            archive.add(null);
            List<Object> oids = KendisUtils.getListAsObjectIds2(ids);
            if (id != null) {
                // id is appended to the list returned by getListAsObjectIds2, so that list must be
                // modifiable. id must be a valid hex ObjectId.
                oids.add(new ObjectId(id));
            }
            // When both ids and id are empty, no query is run and nothing is removed.
            if (PropertyValidator.isValid(oids)) {
                Criteria crt = new Criteria().orOperator(
                        Criteria.where("_id").in(oids),
                        Criteria.where("parent.$id").in(oids)
                );
                query.addCriteria(crt);
                query.addCriteria(Criteria.where("archive").in(archive));
                mongoTemplate.remove(query, Item.class);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public void updateJiraNotifySetting(String sessionId, Boolean notifyJiraUsers) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(sessionId));
        Update update = new Update();
        update.set("notifyJiraUsers", notifyJiraUsers);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    @Override
    public void updateAlmErrorFlag(String itemId, boolean almErrorFlag) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(new ObjectId(itemId)));
        Update update = new Update();
        update.set("errorInAlmSync", almErrorFlag);
        mongoTemplate.updateMulti(query, update, Item.class);
    }

    @Override
    public void setJiraIssueConvertedToItem(List ids, boolean converted) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        Update update = new Update();
        update.set("convertedToItem", converted);
        mongoTemplate.updateMulti(query, update, JiraIssue.class);
    }

    @Override
    public List<WorkFlow> findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven(String workFlowType) {
        Query query = new Query();
        Criteria crt = new Criteria().andOperator(
                Criteria.where("tfsProject").is(null)
                , new Criteria().orOperator(
                        Criteria.where("workflowType").is(workFlowType)
                        , Criteria.where("workflowType").is(null)
                )
        );
        query.addCriteria(crt);
        return mongoTemplate.find(query, WorkFlow.class);
    }

    @Override
    public void updateJiraDependencyStatusOnItemStatus(Map statusMap, Map linkStatusMap, String sessionBoardId) {
        Set<String> openLinks = (Set) statusMap.get("Open");
        Set<String> resolveLinks = (Set) statusMap.get("Resolved");
        Iterator<String> i = openLinks.iterator();
        Iterator<String> j = resolveLinks.iterator();
        List<Pair<Query, Update>> queries = new ArrayList<Pair<Query, Update>>();
        // In UNORDERED mode one failed update does not stop the others, and the updates may run in
        // any order.
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemJiraDependency.class);
        while (i.hasNext()) {
            Query query = new Query();
            Criteria crt = new Criteria().andOperator(
                    Criteria.where("jiraDependencyId").is(i.next()),
                    Criteria.where("sessionBoardId").is(sessionBoardId)
            );
            query.addCriteria(crt);
            Update update = new Update();
            update.set("wfStatus", linkStatusMap.get("ToDo"));
            queries.add(Pair.of(query, update));
        }
        while (j.hasNext()) {
            Query query = new Query();
            Criteria crt = new Criteria().andOperator(
                    Criteria.where("jiraDependencyId").is(j.next()),
                    Criteria.where("sessionBoardId").is(sessionBoardId)
            );
            query.addCriteria(crt);
            Update update = new Update();
            update.set("wfStatus", linkStatusMap.get("Done"));
            queries.add(Pair.of(query, update));
        }
        // The bulk is executed only when it holds at least one update, since an empty bulk cannot
        // be executed.
        if (queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    //for bulk update item links on ALM linking
    @Override
    public void updateMultipleItemLinkOnAlmLinking(List links) {
        // The raw list is cast without checks, so each element must be an ItemLink or the loop
        // throws ClassCastException.
        List<ItemLink> ItemLinks = links;
        List<Pair<Query, Update>> queries = new ArrayList<Pair<Query, Update>>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemLink.class);
        for (int i = 0; i < ItemLinks.size(); i++) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(ItemLinks.get(i).getId()));
            Update update = new Update();
            update.set("almLinkId", ItemLinks.get(i).getAlmLinkId());
            queries.add(Pair.of(query, update));
        }
        if (PropertyValidator.isValid(queries)) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    @Override
    public void updateItemLinkOnAlmLinking(ItemLink link, String linktype) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(link.getId()));
        Update update = new Update();
        update.set("almLinkId", link.getAlmLinkId());
        // syncTfs is written only for TFS links. For any other linktype only almLinkId changes.
        if ("TFS".equals(linktype)) {
            update.set("syncTfs", link.getSyncTfs());
        }
        mongoTemplate.updateMulti(query, update, ItemLink.class);
    }

    @Override
    public void deleteItemLink(ItemLink link) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").is(new ObjectId(link.getId())));
        query.addCriteria(Criteria.where("archive").in(archive));
        mongoTemplate.remove(query, ItemLink.class);
    }

    @Override
    public ItemLink getItemLink(String id) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.addCriteria(Criteria.where("archive").in(archive));
        return mongoTemplate.findById(id, ItemLink.class);
    }

    @Override
    public List<ItemLink> getItemLink(List id) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").in(id));
        query.addCriteria(Criteria.where("archive").in(archive));
        return mongoTemplate.find(query, ItemLink.class);
    }

    @Override
    public List<ItemJiraDependency> getJiraDependencyBySourceAndTargetId(String sourceId, String targetId) {
        Query query = new Query();
        Criteria crt = new Criteria().orOperator(
                new Criteria().andOperator(
                        Criteria.where("sourceTFSItem.tfsId").is(sourceId)
                        , Criteria.where("targetTFSItem.tfsId").is(targetId)
                )
                , new Criteria().andOperator(
                        Criteria.where("sourceTFSItem.tfsId").is(targetId)
                        , Criteria.where("targetTFSItem.tfsId").is(sourceId)
                )
        );
        query.addCriteria(crt);
        return mongoTemplate.find(query, ItemJiraDependency.class);
    }

    @Override
    public List<CanvasBoard> getKendisSystemTemplates(Boolean value) {
        Query query = new Query();
        query.addCriteria(Criteria.where("isSystem").is(value));
        return mongoTemplate.find(query, CanvasBoard.class);
    }

    /**
     * Atomically adds interval to the counter and returns the new value. initVal is used only when
     * the counter does not exist yet. Example: with initVal 100 and interval 5, the calls return
     * "100", "105", "110". Both null gives 1, 2, 3.
     */
    @Override
    public String getNextSeq(String identified, Integer initVal, Integer interval) {
        if (initVal == null) {
            initVal = 1;
        }
        if (interval == null) {
            interval = 1;
        }
        Query query = new Query(Criteria.where("_id").is(identified));
        Update update = new Update().inc("seq", interval);

        FindAndModifyOptions options = new FindAndModifyOptions().returnNew(true);
        Counters savedCounter = null;
        // findAndModify does no upsert here, so it returns null when no counter document exists.
        savedCounter = mongoTemplate.findAndModify(query, update, options, Counters.class);


// no record found, create new one with initial value
        if (!PropertyValidator.isValid(savedCounter)) {
            savedCounter = new Counters();
            savedCounter.setId(identified);
            savedCounter.setSeq(initVal);

            savedCounter = countersRepository.save(savedCounter);
        }

        return String.valueOf(savedCounter.getSeq());
    }

    /**
     * Counters are kept per company and type under "companyId:identified". ActionPoint,
     * Impediment, Objective and batch group get fixed prefixes. Any other type uses its uppercase
     * letters, e.g. "UserStory" with seq 7 gives "US-7". A name with no uppercase letter gives
     * "-7".
     */
    @Override
    public String generateKey(String identified) {
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();

        int key = Integer.valueOf(getNextSeq(companyId + ":" + identified, null, null));

        if (WorkFlow.WorkFlowType.ActionPoint.name().equals(identified))
            return "AP-" + key;
        else if (WorkFlow.WorkFlowType.Impediment.name().equals(identified))
            return "IMP-" + key;
        else if (WorkFlow.WorkFlowType.Objective.name().equals(identified))
            return "OBJ-" + key;
        else if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(identified))
            return "BG-" + key;

        StringBuilder initial = new StringBuilder();
        for (int i = 0; i < identified.length(); i++) {
            if (Character.isUpperCase(identified.charAt(i)))
                initial.append(identified.charAt(i));
        }
        return initial.append("-").append(key).toString();
    }

    /**
     * Same as generateKey(String) but takes the company explicitly instead of from the user
     * context. For the same company and type, both share one counter.
     */
    public String generateKey(String identified, String companyId) {

        int key = Integer.valueOf(getNextSeq(companyId + ":" + identified, null, null));
        if (WorkFlow.WorkFlowType.ActionPoint.name().equals(identified))
            return "AP-" + key;
        else if (WorkFlow.WorkFlowType.Impediment.name().equals(identified))
            return "IMP-" + key;
        else if (WorkFlow.WorkFlowType.Objective.name().equals(identified))
            return "OBJ-" + key;
        else if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(identified))
            return "BG-" + key;

        StringBuilder initial = new StringBuilder();
        for (int i = 0; i < identified.length(); i++) {
            if (Character.isUpperCase(identified.charAt(i)))
                initial.append(identified.charAt(i));
        }
        return initial.append("-").append(key).toString();
    }

    /**
     * Runs on a new thread and logs parents, children and removed items against the board. The
     * board is loaded with only _id, state and session. If no board matches both the id and the
     * tenant, the null board throws, and the error is only logged.
     */
    public void bulkLogs(String sessionBoardId, Collection<Item> parent, List<Item> children, Map<String, HashMap<String, ? super Object>> removedItems, String tenant) {
        Thread t = new Thread(() -> {
            try {
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                query.fields().include("_id");
                query.fields().include("state");
                query.fields().include("session");

                SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                if (parent != null && parent.size() > 0) {
                    KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (children != null && children.size() > 0) {
                    KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (removedItems != null && removedItems.size() > 0) {
                    KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
                }
                if (logs.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                }
                // Boards are synced whenever any item id was collected, even if no log was saved.
                if (itemIds.size() > 0) {
                    releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);
                }
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        });
        t.start();
    }

    /**
     * Like bulkLogs, but removed items come as a list of Item. The boards are synced only when at
     * least one log was created.
     */
    public void bulkLogs2(String sessionBoardId, List<Item> parent, List<Item> children, List<Item> removedItems, String tenant) {
        Thread t = new Thread(() -> {
            try {
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                query.fields().include("_id");
                query.fields().include("state");
                query.fields().include("session");

                SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                if (parent != null && parent.size() > 0) {
                    KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (children != null && children.size() > 0) {
                    KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (removedItems != null && removedItems.size() > 0) {
                    KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
                }
                if (logs.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);
                }
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        });
        t.start();
    }

	// builds and saves the item logs on a background thread
	public void bulkLogs(Collection<BacklogItem> items, String tenant) {
		// Runs on its own thread, so the caller returns before the logs are saved. Failures are
		// only logged. items is read later from this thread.
		Thread t = new Thread(() -> {
			try {
				List<ItemLog> logs = new ArrayList<>();
				KendisUtils.createLogs(items, logs);
				// Nothing is written when no logs were built.
				if (logs.size() > 0) {
					itemLogRepository.save(logs);
				}
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		});
		t.start();
	}

	@Override
	public WorkFlow createDefaultWorkflow(String workFlowTitle, String workFlowType) {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle(workFlowTitle);
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(workFlowType);
		// The workflow is saved first, so the severities or statuses saved after it point to a
		// stored workflow.
		defaultScheme = workFlowRepository.save(defaultScheme);
		// A Severity workflow gets the default severities and no statuses.
		if (workFlowType.equals(WorkFlow.WorkFlowType.Severity.name())) {
			List<Severity> severities = KendisUtils.getDeaultSeverities();
			for (Severity severity : severities) {
				severity.setWorkFlow(defaultScheme);
			}
			severityRepository.save(severities);
		} else {

			ArrayList<Status> statusList = new ArrayList<Status>();
			for (int j = 0; j < 2; j++) {
				if (j == 0) {
					for (int i = 0; i < 3; i++) {
						Status status = new Status();
						status.setCategory("ToDo");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if (i == 0) {
							status.setTitle("Waiting for Acceptance");
						} else if (i == 1) {
							status.setTitle("Accepted");
						} else {
							status.setTitle("Not Started");
						}
						statusList.add(status);
					}
				} else if (j == 1) {
					for (int i = 0; i < 2; i++) {
						Status status = new Status();
						status.setCategory("Done");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if (i == 0) {
							status.setTitle("Done");
						} else if (i == 1) {
							status.setTitle("Done with Acceptance");
						}
						statusList.add(status);
					}
				}
			}
			statusRepository.save(statusList);
		}
		return defaultScheme;
	}

	public WorkFlow createDefaultObjectiveGroupWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Objective Group Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		// The workflow is saved before its statuses, which all reference it.
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultObjectiveWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Objective Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultKeyResultsWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Key Results Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultDependencyWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 4; j++) {
			if (j == 0) {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Waiting for Acceptance");
					} else if (i == 1) {
						status.setTitle("Accepted");
					} else {
						status.setTitle("Not Started");
					}
					statusList.add(status);
				}
			} else if (j == 1) {
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			} else if (j == 2) {
				for (int i = 0; i < 2; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Done");
					} else if (i == 1) {
						status.setTitle("Done with Acceptance");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Blocked");
					} else if (i == 1) {
						status.setTitle("Ignored ");
					} else {
						status.setTitle("Integrated");
					}
					statusList.add(status);
				}
			}

		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	/**
	 * Lookup order is the explicit workflow id, then the cached list for the type, then stored
	 * workflows of the type with no tfsProjectId, then a newly created default. The first match is
	 * marked linked and returned.
	 */
	public WorkFlow findLinkedWorkFlow(String workFlowId, String type, Map<String, List<WorkFlow>> wfMap) {
		List<WorkFlow> workFlows = null;
		if (PropertyValidator.isValid(workFlowId)) {
			workFlows = workFlowRepository.findWorkflowsByIdIn(new ArrayList<String>() {
				{
					this.add(workFlowId);
				}
			});
		}
		// The reverse group type is also accepted for group objectives, both in the query and when
		// creating a default.
		String reverseGroupType = WorkFlow.WorkFlowType.reverseGroup();
		boolean fresh = false;
		if (!PropertyValidator.isValid(workFlows)) {
			List<String> types = new ArrayList<String>() {
				{
					this.add(type);
				}
			};
			// a group objective type also matches workflows stored under the reverse group type
			if (WorkFlow.WorkFlowType.group_objective.name().equals(type)) {
				types.add(reverseGroupType);
			}
			// The cache is keyed by the requested type only, never by the reverse group type.
			if (wfMap != null && wfMap.get(type) != null) {
				workFlows = wfMap.get(type);
			} else {
				workFlows = workFlowRepository.findWorkflowsByTfsProjectIdIsNullAndWorkflowTypeIn(types);
				fresh = true;
			}
		}
		if (!PropertyValidator.isValid(workFlows)) {
			if (WorkFlow.WorkFlowType.Dependency.name().equals(type)) {
				workFlows.add(createDefaultDependencyWorkflow());
			} else if (WorkFlow.WorkFlowType.KR.name().equals(type)) {
				workFlows.add(createDefaultKeyResultsWorkflow());
			} else if (WorkFlow.WorkFlowType.Objective.name().equals(type)) {
				workFlows.add(createDefaultObjectiveWorkflow());
			} else if (WorkFlow.WorkFlowType.group_objective.name().equals(type)
					|| reverseGroupType.equals(type)) {
				workFlows.add(createDefaultObjectiveGroupWorkflow());
			}
			fresh = true;
		}
		if (PropertyValidator.isValid(workFlows)) {
			// The linked flag is set on the in-memory object only. Nothing is saved here.
			workFlows.get(0).setLinked(true);
			// Only results fetched from the database or newly created are added to the cache, so a
			// workflow served from the cache is not added again.
			if (wfMap != null && fresh) {
				if (wfMap.get(type) == null) {
					wfMap.put(type, new ArrayList<WorkFlow>());
				}
				wfMap.get(type).add(workFlows.get(0));
			}
			return workFlows.get(0);
		}
		return null;
	}

	/**
	 * Spill-over runs select sprints by endTime, and start runs select them by startTime.
	 */
	public Query buildQuerySprints(boolean isSpillOver) throws Exception {
		Date now = new Date();
		long dateInMillis = now.getTime();
		String property = "";
		if (isSpillOver) {
			property = "endTime";
		} else {
			property = "startTime";
		}
		Query query = new Query();
		Criteria criteria = new Criteria();
		// Matches times from now up to five minutes ahead, compared as epoch millis: 1000*60*5 =
		// 300000, so with now = 1,000,000 the window is 1,000,000 to 1,299,999.
		criteria = criteria.orOperator(Criteria.where(property).gte(dateInMillis)
				.andOperator(Criteria.where(property).lt(dateInMillis + (1000*60*5))));
		query.addCriteria(criteria);
		// Only _id and tenant are loaded, so the other fields of the returned Container objects
		// stay unset.
		query.fields().include("_id");
		query.fields().include("tenant");

		return query;
	}

	public void autoStartEndSprint(String uname, List<State> states, List<SessionBoard> boards,
			Collection<Container> sprints, boolean isSpillOver) throws Exception {
		// When states are given, the passed sprints, boards and uname are replaced by the
		// scheduled query results. forceEndSprints passes null states so that its own board and
		// sprints are used as given.
		if (PropertyValidator.isValid(states)) {
			Query query = buildQuerySprints(isSpillOver);
			sprints = mongoTemplate.find(query, Container.class);
			boards = sessionBoardRepository.findByContainersIn(sprints);
			uname = EnumKendis.KENDIS_AUTO_PROCESS.getCode();
		}
		Map<String, Object> map = new HashMap<>();
		Map<String, String> sMap = new HashMap<>();
		if (PropertyValidator.isValid(sprints)) {
			Map<String, Boolean> autoSpints = new HashMap<>();
			for (Container sprint : sprints) {
				autoSpints.put(sprint.getId(), true);
			}
			Map<String, List<TeamSprintVelocity>> tsvByCompany = new HashMap<>();
			List<String> tids = new ArrayList<>();
			List<String> sids = new ArrayList<>();
			for (SessionBoard board : boards) {
				// Only a board that is its session's active board is processed. Other boards
				// holding the same sprints are skipped.
				if (PropertyValidator.isValid(board.getSession())
						&& board.getId().equals(board.getSession().getActiveSessionBoard())) {
					List<String> tids2 = new ArrayList<>();
					List<String> sids2 = new ArrayList<>();
					List<Team> bTeams = board.getTeams();
					List<Container> bSprints = board.getContainers();
					for (Team team : bTeams) {
						tids.add(team.getId());
						tids2.add(team.getId());
					}
					for (Container sprint : bSprints) {
						// Only sprints from the selected set are ended. sMap keeps each one's
						// session id for the spill-over report below.
						if (autoSpints.containsKey(sprint.getId())) {
							sids.add(sprint.getId());
							sids2.add(sprint.getId());
							sMap.put(sprint.getId(), board.getSession().getId());
						}
					}
					KendisUtils.putStartEndSprintParam(map, board, tids2, sids2);
					// Registers the tenant with an empty list, so pushes go only to tenants that
					// had an active board here.
					tsvByCompany.put(board.getTenant(), new ArrayList<>());
				}
			}
			if (!map.isEmpty()) {
				// Team and sprint id lists cover every processed board, while map carries the
				// per-board parameters.
				HashMap<String, Object> response = saveSpillOverOver(uname, map, tids, sids, null, null, isSpillOver,
						null, null, true);
				// A report failure is logged and does not stop the push below.
				try {
					if (isSpillOver) {
						for (Container sprint : sprints) {
							if (sMap.containsKey(sprint.getId())) {
								sprintReportServics.sprintReportGenration(sMap.get(sprint.getId()), sprint.getId(), null, null,
										uname);
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error in sprintReportGenration");
					LOGGER.error(StringUtils.getTraceString(e));
				}
				try {
					List<Company> companies = companyRepository.findByTenantIn(tsvByCompany.keySet());
					// auditMap is removed before the response is serialized and pushed.
					response.remove("auditMap");
					Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
					List<TeamSprintVelocity> tsvs = (List<TeamSprintVelocity>) response.get("velocities");
					for (TeamSprintVelocity tsv : tsvs) {
						if (tsvByCompany.get(tsv.getTenant()) != null) {
							tsvByCompany.get(tsv.getTenant()).add(tsv);
						}
					}
					for (Company company : companies) {
						if (tsvByCompany.get(company.getTenant()) != null) {
							// The same response map is reused for each company, with velocities
							// replaced each time, so every push carries only that tenant's
							// velocities.
							response.put("velocities", tsvByCompany.get(company.getTenant()));
							PushSender.sendPushMsg(company.getId(), gson.toJson(response));
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error in auto sprint start/end Scheduler push");
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}
	}

	/**
	 * Ends the given sprints of this board that do not yet have baseline and spill-over records
	 * for the board's teams.
	 */
	public void forceEndSprints(String uname, SessionBoard board, List<Container> containers) throws Exception {
		List<String> bids = new ArrayList<>();
		List<String> tids = new ArrayList<>();
		bids.add(board.getId());
		for (Team team : board.getTeams()) {
			tids.add(team.getId());
		}
		Map<String, Container> sprints = new HashMap<>();
		for (Container sprint : containers) {
			sprints.put(sprint.getId(), sprint);
		}
		List<TeamSprintVelocity> tsvs = teamSprintVelocityRepository
				.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(bids, sprints.keySet(), tids);
		for (TeamSprintVelocity tsv : tsvs) {
			// One velocity record for the sprint holding both baseline and spill-over dates and
			// audit log ids is enough to leave that sprint out. The rest are force-ended.
			if (sprints.containsKey(tsv.getSprintId()) && PropertyValidator.isValid(tsv.getLastBaseLineDate())
					&& PropertyValidator.isValid(tsv.getLastBaseLineAuditLogId())
					&& PropertyValidator.isValid(tsv.getLastSpillOverDate())
					&& PropertyValidator.isValid(tsv.getLastSpillOverAuditLogId())) {
				sprints.remove(tsv.getSprintId());
			}
		}
		if (!sprints.isEmpty()) {
			// Null states keeps autoStartEndSprint from querying its own sprints and boards.
			autoStartEndSprint(uname, null, new ArrayList<SessionBoard>() {
				{
					this.add(board);
				}
			}, sprints.values(), true);
		}
	}

	/**
	 * Returns the raw documents of the class's collection whose _id is in ids. The cursor is
	 * closed after it is read.
	 */
	public List<DBObject> getByObjectId(Collection ids, Class<?> clazz) throws Exception {
		List<DBObject> tcs = new ArrayList<DBObject>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(ids));
		DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(clazz)).find(query.getQueryObject());
		tcs = dbc.toArray();
		dbc.close();
		return tcs;
	}

	/**
	 * Each document is passed to DBUtils.parseDocument before it is returned, with refs and refIds
	 * handed along. Query and processing times in milliseconds are appended to logs.
	 */
	public List<DBObject> getByObjectId(Set<String> logs, List<Object> ids, Class<?> clazz, List<String> refs,
			Set<String> refIds) throws Exception {
		Long startTime = new Date().getTime();
		Query query = new Query();
		String dbname = KendisUtils.dbName(clazz);
		query.addCriteria(Criteria.where("_id").in(ids));
		DBCursor dbc = mongoTemplate.getCollection(dbname).find(query.getQueryObject());
		Long endTime = new Date().getTime();
		logs.add("query " + dbname + " time : " + (endTime.longValue() - startTime.longValue()));
		startTime = endTime;
		List<DBObject> result = new ArrayList<>();
		while (dbc.hasNext()) {
			DBObject dbo = dbc.next();
			DBUtils.parseDocument(dbo, clazz, refs, refIds);
			result.add(dbo);
		}
		endTime = new Date().getTime();
		logs.add("processing " + dbname + " time : " + (endTime.longValue() - startTime.longValue()));
		startTime = endTime;
		return result;
	}

	/**
	 * Collects the ids referenced in jiraDependencies of the given items. Null id collections are
	 * skipped, no query runs when both are empty, and duplicates are kept.
	 */
	public List<Object> getJiraDependencyIdsFromItems(Collection parentIds, Collection childrenIds) throws Exception {
		List<Object> jiraDependencyIds = new ArrayList<>();
		List<Object> allIds = new ArrayList<>();
		if (parentIds != null) {
			allIds.addAll(KendisUtils.getListAsObjectIds2(parentIds));
		}
		if (childrenIds != null) {
			allIds.addAll(KendisUtils.getListAsObjectIds2(childrenIds));
		}
		if (PropertyValidator.isValid(allIds)) {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(allIds));
			// Only the referenced ids are projected, not the full dependency documents.
			query.fields().include("jiraDependencies.$id");
			DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Item.class)).find(query.getQueryObject(),
					query.getFieldsObject());
			while (dbc.hasNext()) {
				DBObject dbo = dbc.next();
				List deps = (List) dbo.get("jiraDependencies");
				if (PropertyValidator.isValid(deps)) {
					for (Object dep : deps) {
						// A dependency may come back as a DBRef or as a plain object. A plain
						// object is read via $id first and then _id, and an invalid id is dropped.
						if (dep instanceof DBRef) {
							jiraDependencyIds.add(((DBRef) dep).getId());
						} else if (dep instanceof DBObject) {
							Object id = ((DBObject) dep).get("$id");
							if (id == null) {
								id = ((DBObject) dep).get("_id");
							}
							if (PropertyValidator.isValid(id)) {
								jiraDependencyIds.add(id);
							}
						}
					}
				}
			}
			dbc.close();
		}
		return jiraDependencyIds;
	}

	@Override
	public TFSAlmConfigurations findTeamMappingByConfigurationId(String configId) {
		
		
		///Match Configuration ID
		StringBuilder matchJson=new StringBuilder(); 

		
		matchJson.append("{    $match: {      _id: ObjectId(\""+configId+"\")    }  },");
		

		BasicDBObject matchPipe = new BasicDBObject();	
		// new ObjectId throws IllegalArgumentException when configId is not a valid 24-character
		// hex id.
		matchPipe.append("$match", new BasicDBObject()
                .append("_id", new ObjectId(configId)));	
	
		List<DBObject> pipline = new ArrayList<DBObject>();
		pipline.add(matchPipe);
		
		StringBuilder filterJson=new StringBuilder();
		// The projection keeps only the listed fields of each team mapping.
		filterJson.append("{    $project: {      teamMappings: {        $map: {          input: \"$teamMappings\",          as: \"mapping\",          in: {            kendisTeamId: \"$$mapping.kendisTeamId\",            tfsAreaPath: \"$$mapping.tfsAreaPath\",            tfsAreaPathsForTeam: \"$$mapping.tfsAreaPathsForTeam\",            tfsBacklogIteration: \"$$mapping.tfsBacklogIteration\",            includeSubAreaPaths: \"$$mapping.includeSubAreaPaths\",            hasTeamProjectInAreaPath: \"$$mapping.hasTeamProjectInAreaPath\"          }        }      }    }  }");
		
		BasicDBObject filterPipe = BasicDBObject.parse(filterJson.toString());
		pipline.add(filterPipe);	
		
	    DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class));

        // allowDiskUse lets large sort and group stages spill to disk instead of failing on the
        // memory limit.
        AggregationOptions ao = AggregationOptions.builder()
                .allowDiskUse(Boolean.TRUE)
                .build();


        Cursor cursor=collection.aggregate(pipline, ao);
        
        // Returns null when no configuration matches. A match without teamMappings gives a config
        // whose mapping list is unset.
        if(cursor.hasNext()) {
        	DBObject configObject = cursor.next();
        	TFSAlmConfigurations almConfig = new TFSAlmConfigurations();
        	if(configObject.containsKey("teamMappings")) {
	        	BasicDBList teamMappingsList= (BasicDBList) configObject.get("teamMappings");
	        	ArrayList<TFSTeamMapping> teamMappings=new ArrayList<TFSTeamMapping>();
	        	almConfig.setTeamMappings(teamMappings);
	        	for(int i=0;i<teamMappingsList.size();i++) {
	        		DBObject teamMappingObj = (DBObject)teamMappingsList.get(i);
	        		TFSTeamMapping tm = new TFSTeamMapping();
	        		teamMappings.add(tm);
	        		tm.setKendisTeamId((String)teamMappingObj.get("kendisTeamId"));
	        		tm.setTfsAreaPath((String)teamMappingObj.get("tfsAreaPath"));
	        		// Optional fields are copied only when present, so absent ones keep the
	        		// TFSTeamMapping defaults.
	        		if(teamMappingObj.containsKey("tfsAreaPathsForTeam")) {
	        			 BasicDBList tfsAreaPathsForTeamList = (BasicDBList)teamMappingObj.get("tfsAreaPathsForTeam");
	        			 ArrayList<String> tfsAreaPathsForTeam = new ArrayList<String>();
	        			 for(int j=0;j<tfsAreaPathsForTeamList.size();j++) {
		        				String tfsAreaPathsForTeamValue = (String)tfsAreaPathsForTeamList.get(j);
		        				tfsAreaPathsForTeam.add(tfsAreaPathsForTeamValue);
		        			}
	        			tm.setTfsAreaPathsForTeam(tfsAreaPathsForTeam);
	        		}
	        		if(teamMappingObj.containsKey("includeSubAreaPaths")) {
	        			 tm.setIncludeSubAreaPaths((Boolean)teamMappingObj.get("includeSubAreaPaths"));
	        		}
	        		if(teamMappingObj.containsKey("hasTeamProjectInAreaPath")) {
	        			 tm.setHasTeamProjectInAreaPath((Boolean)teamMappingObj.get("hasTeamProjectInAreaPath"));
	        		}
	        		
	        	}
        	}
        	return almConfig;
        }
        return null;

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> findJiraItemsByFilter(String type, String boardId, Collection filterIds, Map<String, String> jiraIds) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Without a user context there is no tenant to filter on, so an empty map is returned.
		if(UserContextUtil.getUserContext()==null) return result;
		List<DBObject> pipe = new ArrayList<DBObject>();

		BasicDBObject where = new BasicDBObject();
		where.append("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
		where.append("archive", new BasicDBObject("$ne", true));
		where.append("jiraId", BasicDBObject.parse("{'$exists' : true}"));
		where.append("jiraFilter", new BasicDBObject("$in", filterIds));
		if(type!=null)
			where.append("type", type);
		where.append("sessionBoards.$id", new BasicDBObject("$in", new ArrayList<ObjectId>(){{add(new ObjectId(boardId));}}));
		pipe.add(new BasicDBObject("$match", where));
		// The id and jiraFilter fields are turned into strings, so the result map is keyed by the
		// filter id as text.
		pipe.add(BasicDBObject.parse("{ '$project': { 'id': { '$toString': '$_id' }, '_id':0, 'type' : '$type', 'jiraKey' : '$jiraKey', 'jiraId':'$jiraId','jiraFilter':{'$toString':'$jiraFilter'} }  }"));

		DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

		Cursor cursor = collection.aggregate(pipe, ao);

		while (cursor.hasNext()) {
			Map<String, String> map = (Map) cursor.next();
			List<List<String>> list = (List<List<String>>) result.get(map.get("jiraFilter"));
			// When a map is passed in, it is filled as a side effect with item id to jiraId for
			// every matched item.
			if(jiraIds!=null) jiraIds.put(map.get("id"), map.get("jiraId"));
			if(list==null) list = new ArrayList<List<String>>();
			// Keys are split into batches of at most 100 per filter. For example, 250 keys under
			// one filter give batches of 100, 100 and 50.
			if(list.size() == 0 || list.get(list.size()-1).size() == 100)
					list.add(new ArrayList<String>());
			list.get(list.size()-1).add(map.get("jiraKey"));
			result.put(map.get("jiraFilter"), list);
		}

		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public List<DBObject> findItemsByAggregation(String tenant, List sessionBoardIds, HashMap<String, Object> params, Boolean count, Query query) {
		// The tenant from the user context, when there is one, replaces the tenant argument.
		if(UserContextUtil.getUserContext()!=null) tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		boolean usingGroupBy = false;
		boolean notCount = !Boolean.TRUE.equals(count);
		boolean lookupStatus = true;
		boolean lookupIssueType = true;
		boolean lookupTeamContainer = true;
		boolean lookupItemLinks = false;
		boolean lookupItemJiraDependency = false;
		String jiraDateFormat = null;
		String parent = Item.Type.Feature.name();
		String child = Item.Type.UserStory.name();
		String sortOpt = "{'backlogSequence':1}";
		String miniItem =
				"{'id':{'$toString':'$_id'},'storyPoints':'$storyPoints','tfsId':'$tfsId','jiraId':'$jiraId','kendisId':'$kendisId'," +
						"'tcId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers._id',0]}},'0']}," +
						"'_assignee':{'$ifNull':['$jiraFieldByKey.assignee','$tfsFieldByKey.AssignedTo',null]}" +
						" }";
		String rootNoJiraJson = "'$$ROOT'";

		StringBuilder groups =new StringBuilder();

		List<DBObject> pipe = new ArrayList<DBObject>();

		DBObject project = null;
		BasicDBObject where = new BasicDBObject();
		where.append("tenant", tenant);
		where.append("archive", new BasicDBObject("$ne", true));

		if(PropertyValidator.isValid(sessionBoardIds)) {
			where.append("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds));
		}

		String configFieldKeys = null;

		//Parse params
		if(PropertyValidator.isValid(params)) {

			List<String> statuses = new ArrayList<String>();

			// With "child" set, child items are pushed as full documents instead of the reduced
			// miniItem.
			if(Boolean.TRUE.equals(params.get("child"))){
				miniItem = rootNoJiraJson;
			}

			if (Boolean.TRUE.equals(params.get("open"))) {
				statuses.add(EnumStatusCategory.OPEN.getCode());
				statuses.add(EnumStatusCategory.INPROGRESS.getCode());
			}

			if (Boolean.TRUE.equals(params.get("done"))) {
				statuses.add(EnumStatusCategory.DONE.getCode());
			}

			if (Boolean.TRUE.equals(params.get("misc"))) {
				statuses.add(EnumStatusCategory.MISC.getCode());
				// A null category is included so items whose status has no category also count as
				// misc.
				statuses.add(null);
			}

			if(statuses.size()>0) {
				where.append("status.category", new BasicDBObject("$in", statuses));
			}

			BasicDBList or = new BasicDBList();

			if(PropertyValidator.isValid(params.get("planned"))) {
				or.add(
						new BasicDBObject("teamContainers._id", BasicDBObject.parse("{'$exists' : true}"))
								.append("status.category", new BasicDBObject("$in", params.get("planned")))
				);
			}

			if(PropertyValidator.isValid(params.get("backlog"))) {
				or.add(
						new BasicDBObject("teamContainers._id", BasicDBObject.parse("{'$exists' : false}"))
								.append("status.category", new BasicDBObject("$in", params.get("backlog")))
				);
			}

			if(or.size() > 0 ) {
				where.append("$or", or);
			}

			if(params.get("plain") == null){
				usingGroupBy = true;
				if(notCount) {
					// Child items are grouped by parent, status category, team and container, and
					// missing values default to '0' or 'Misc'. All other items fall into one group
					// whose four key fields all equal the parent type name. Line 398 relies on
					// that marker to find this group.
					groups.append("{'_id': {'stats': {'$cond': [ {'$eq':['$type','").append(child).append("']}, {");
					groups.append(" 'parentId':{'$ifNull':[{'$toString':'$parent.$id'},'0']}");
					groups.append(",'statusCat':{'$ifNull':[{'$toString':'$status.category'},'Misc']}");
					groups.append(",'teamId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.team.$id',0]}},'0']}");
					groups.append(",'containerId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.container.$id',0]}},'0']}");
					groups.append("} ,{'parentId':'").append(parent).append("','statusCat':'").append(parent).append("','teamId':'").append(parent).append("','containerId':'").append(parent).append("'} ] } }");
					// Only child items add story points, and a missing value counts as 0.
					groups.append(", 'storyPoints':{'$sum':{'$cond':[{'$eq':['$type','").append(child).append("']},{'$ifNull':['$storyPoints',0]},0]}}");
					// Child items add '' here, so in the parent group this set holds only real
					// item ids.
					groups.append(", 'ids':{'$addToSet':{'$cond':[{'$eq':['$type','").append(child).append("']},'',{'$toString':'$_id'}]}}");
					groups.append(", 'items':{'$push':  {'$cond':[{'$eq':['$type','").append(child).append("']},").append(miniItem).append(",").append(rootNoJiraJson).append("]}  }}");
				}
				// The date format is used only when grouping, for simplifyCustomValues.
				jiraDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			};

			if(PropertyValidator.isValid(params.get("sortOpt"))){
				sortOpt = (String) params.get("sortOpt");
			}

			configFieldKeys =  (String)params.get("configFieldKeys");
		}

		if (query != null) {

			DBObject fields = query.getQueryObject();
			Set<String> keys = fields.keySet();

			for (String key : keys) {
				where.append(key, fields.get(key));
			}

			DBObject projection = query.getFieldsObject();

			if (PropertyValidator.isValid(projection)) {
				if (!projection.containsField("")) {
					project = new BasicDBObject("$project", projection);
				}

				// A caller projection turns off the status and issue type lookups. Other lookups
				// run only when the projection asks for that field and this is not a count.
				lookupStatus = false;
				lookupIssueType = false;
				lookupTeamContainer = notCount && projection.containsField("teamContainers");
				lookupItemLinks = notCount && projection.containsField("itemLinks");
				lookupItemJiraDependency = notCount && projection.containsField("jiraDependencies");
			}
		}


		//LOOKUP TABLES
		if(lookupStatus) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'status','localField':'status.$id','foreignField':'_id','as':'status'}")));
			// preserveNullAndEmptyArrays keeps items whose reference matched nothing.
			pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$status','preserveNullAndEmptyArrays':true}}"));
		}

		if(lookupIssueType) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'issueType','localField':'issueType.$id','foreignField':'_id','as':'issueType'}")));
			pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$issueType','preserveNullAndEmptyArrays':true}}"));
		}

		if(lookupTeamContainer) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'teamContainer','localField':'teamContainers.$id','foreignField':'_id','as':'teamContainers'}")));
		}

		if(lookupItemLinks) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'itemLink','localField':'itemLinks.$id','foreignField':'_id','as':'itemLinks'}")));
		}

		if(lookupItemJiraDependency) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'itemJiraDependency','localField':'jiraDependencies.$id','foreignField':'_id','as':'jiraDependencies'}")));
		}

		//FILTER
		pipe.add(new BasicDBObject("$match", where));

		//CLEAN
		pipe.add(BasicDBObject.parse("{'$unset': ['mapJiraFields', 'jiraFieldMap', 'jiraItemJson'] }"));

		if(PropertyValidator.isValid(configFieldKeys)) {

			configFieldKeys = escapeFieldKeys(configFieldKeys);

			// Jira array values and object values are flattened to strings of the form
			// {"id":"label"}. The parent and issuetype objects are left as objects. Only keys in
			// configFieldKeys are kept, and null or '{}' values are dropped.
			pipe.add(
					BasicDBObject.parse(
							"{ $set: { jiraFieldByKey: { $arrayToObject: { $filter: { input: { $map: { input: { $objectToArray: '$jiraFieldByKey' }, as: 'f', in: { k: '$$f.k', v: { $switch: { branches: [ { case: { $eq: [{ $type: '$$f.v' }, 'array'] }, then: { $concat: [ '{', { $reduce: { input: { $map: { input: '$$f.v', as: 'item', in: { $concat: [ '\\\"', { $ifNull: [ '$$item.accountId', { $toString: '$$item.id' }, '$$item.key', { $toString: '$$item.value' }, { $toString: '$$item' } ] }, '\\\":\\\"', { $ifNull: [ '$$item.displayName', '$$item.title', '$$item.value', '$$item.name', '$$item.key', '$$item.accountId', '$$item.id', '$$item' ] }, '\\\"' ] } } }, initialValue: '', in: { $concat: [ '$$value', { $cond: [ { $eq: ['$$value', ''] }, '', ', ' ] }, '$$this' ] } } }, '}' ] } }, { case: { $and: [ { $eq: [{ $type: '$$f.v' }, 'object'] }, { $not: { $in: ['$$f.k', ['parent', 'issuetype']] } } ] }, then: { $concat: [ '{', '\\\"', { $ifNull: [ '$$f.v.accountId', { $toString: '$$f.v.id' }, '$$f.v.key', { $toString: '$$f.v.value' }, '' ] }, '\\\":\\\"', { $ifNull: [ '$$f.v.displayName', '$$f.v.title', '$$f.v.value', '$$f.v.name', '$$f.v.key', '$$f.v.accountId', '$$f.v.id', '' ] }, '\\\"}', ] } } ], default: '$$f.v' } } } } }, as: 'item', cond: { $and: [ {'$in':['$$item.k',['" + configFieldKeys + "']]}, { $ne: ['$$item.v', null] }, { $ne: ['$$item.v', '{}'] } ] } } } } } }"
							)
					);

			// parent and issuetype are cut down to the listed sub-fields. Merging with {} keeps
			// each result an object.
			pipe.add(BasicDBObject.parse("{'$set':{'jiraFieldByKey.parent':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.parent.id','key':'$jiraFieldByKey.parent.key','name':'$jiraFieldByKey.parent.name','self':'$jiraFieldByKey.parent.self','fields':{'summary':'$jiraFieldByKey.parent.fields.summary','issuetype':{'id':'$jiraFieldByKey.parent.fields.issuetype.id','name':'$jiraFieldByKey.parent.fields.issuetype.name','iconUrl':'$jiraFieldByKey.parent.fields.issuetype.iconUrl'}}}]},'jiraFieldByKey.issuetype':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.issuetype.id','name':'$jiraFieldByKey.issuetype.name','iconUrl':'$jiraFieldByKey.issuetype.iconUrl'}]}}}"));

		}

		//PROJECT
		if(lookupStatus){
			pipe.add(BasicDBObject.parse("{'$set':{'status':{'$mergeObjects':[{},{'_id':'$status._id','title':'$status.title','category':'$status.category','sessionId':'$status.sessionId'}]}}}"));
		}

		//SORT
		if(notCount) {
			if(query != null) query.getSortObject();
			// The sort runs before the caller projection, so it can use fields that the projection
			// removes.
			pipe.add(new BasicDBObject("$sort", BasicDBObject.parse(sortOpt)));
		}

		//PROJECT FIELDS
		if(project != null && notCount){
			pipe.add(project);
		}

		//GROUPS
		if(Boolean.TRUE.equals(count)) {
			// In count mode the only group is a single document with the total. Grouping by stats
			// is skipped because notCount is false.
			groups.append("{_id: '',total:{$sum:1}}");
		}

		// $skip and $limit come before $group, so they page over items, not over groups.
		if(notCount && query!=null && query.getLimit()>0){
			pipe.add(new BasicDBObject("$skip", query.getSkip()));
			pipe.add(new BasicDBObject("$limit", query.getLimit()));
		}

		if(groups.length() >  0){
			pipe.add(new BasicDBObject("$group", BasicDBObject.parse(groups.toString())));
		}

		//EXECUTE
		DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

		Cursor cursor=collection.aggregate(pipe, ao);

		//COLLECT RESULTS AND PROCESS INNER FIELDS
		List<DBObject> result = new ArrayList<DBObject>();
		Set<String> idsResult2 = null;
		Set<String> idsResult1 = null;

		Item item = null; //For issue mappings

		while (cursor.hasNext()) {
			DBObject group = cursor.next();

			if(usingGroupBy) {
				BasicDBList items = (BasicDBList) group.get("items");

				if(PropertyValidator.isValid(items)){
					// One Item instance is reused for every grouped document while its Jira fields
					// are simplified.
					item = new Item();
					// params is always non-null here, because usingGroupBy is only set when params
					// is valid.
					Collection<ItemJiraFieldMap> configFields = (Collection<ItemJiraFieldMap>) params.get("configFields");
					for(int i=0; i< items.size(); i++) { //parseDocument
						DBObject dbo = (DBObject)items.get(i);
						DBUtils.parseDocument(dbo);

						Map jiraFields = dbo.containsField("jiraFieldByKey") ? (Map) dbo.get("jiraFieldByKey") : null;
						if (jiraFields != null){

							item.setId((String) dbo.get("id"));

							if (configFields != null) {
								item.simplifyCustomValues(jiraFields, configFields, null, jiraDateFormat);
							}

							if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
								dbo.put("jiraFieldTextByKey", item.getJiraFieldTextByKey());
							}
						}
					}
				}

				if (group.containsField("_id") && group.get("_id")  instanceof  Map) {
					Map stats = (Map) group.get("_id");

					if(stats.get("stats") != null){
						// The parent group supplies the "features" ids. Every child group supplies
						// its parentId to "parents", which may be '0' for children with no parent.
						if(parent.equals(((Map)stats.get("stats")).get("parentId"))) {
							if (idsResult1 == null) {
								idsResult1 = new HashSet<String>();
							}

							idsResult1.addAll((Collection<String>) group.get("ids"));

						}else{
							if (idsResult2 == null) {
								idsResult2 = new HashSet<String>();
							}

							idsResult2.add((String)((Map)stats.get("stats")).get("parentId"));
						}
					}
				}
			}else {
				DBUtils.parseDocument(group);
			}
			result.add(group);
		}

		if(params!=null){
			// Both keys are cleared first, so a reused params map never keeps results from an
			// earlier call.
			params.put("features", null);
			params.put("parents", null);
			if(idsResult1!=null)  params.put("features", idsResult1);
			if(idsResult2!=null)  params.put("parents", idsResult2);
		}

		cursor.close();
		return result;
	}

	public Map<String, Object> findTeamContainers(List<String> tcIds, String boardId) throws Exception {
		Map<String, Object> tcMap = new HashMap<String, Object>();
		List<DBObject> sb = null;

		// Only the first board found is used. Team and sprint ids come from its DBRefs.
		sb = getByObjectId(KendisUtils.getListAsObjectIds(boardId), SessionBoard.class);
		if(PropertyValidator.isValid(sb)){
			List<DBRef> teams = (List) sb.get(0).get("teams");
			List<DBRef> sprints = (List) sb.get(0).get("containers");
			List<ObjectId> tids = new ArrayList<ObjectId>();
			List<Object> sids = new ArrayList<Object>();

			for (DBRef dbRef : teams) {
				// Team ids must be valid ObjectId hex, otherwise the constructor throws.
				tids.add(new ObjectId(String.valueOf(dbRef.getId())));
			}

			for (DBRef dbRef : sprints) {
				String sid = String.valueOf(dbRef.getId());
				// A sprint id that is not valid hex is kept as a plain string, so both stored
				// forms can still be matched.
				if(ObjectId.isValid(sid))
					sids.add(new ObjectId(sid));
				else
					sids.add(sid);
			}

			tcMap =  findTeamContainers(tcIds, tids, sids, null, null);
		}

		return tcMap;
	}

	/**
	 * Splits a list of keys joined by ',' and escapes each key so the result can sit inside a
	 * single-quoted array literal in the $set pipeline stage. The limit of -1 keeps trailing empty
	 * keys. Backslashes are doubled before quotes are escaped, so the backslash added for a quote
	 * is not doubled again. Example: a','b'c becomes a','b\'c.
	 */
	private static String escapeFieldKeys(String joinedKeys) {
		String[] keys = joinedKeys.split("','", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) sb.append("','");
			sb.append(keys[i].replace("\\", "\\\\").replace("'", "\\'"));
		}
		return sb.toString();
	}

	/**
	 * Builds a map from team container id to {id, team row, container row}. Each id found is also
	 * appended to tcIds. Archived team containers are excluded. Passing tMap or cMap reuses those
	 * rows, and passing null loads them from the database. On error the exception is logged and
	 * whatever was collected so far is returned.
	 */
	public Map<String, Object> findTeamContainers(List<String> tcIds, List<ObjectId> tids, List<Object> sids, Map<String, Object> tMap, Map<String, Object> cMap) {
		DBCursor cursor = null;
		Query query = null;
		Map<String, Object> tcMAP = new HashMap<String, Object>();
		List<DBObject> teams = null;
		List<DBObject> sprints = null;

		try {
			query = new Query();
			query.addCriteria(Criteria.where("archive").ne(true));
			query.addCriteria(Criteria.where("container.$id").in(sids));
			query.addCriteria(Criteria.where("team.$id").in(tids));

			cursor = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class))
			.find(query.getQueryObject());
			List<DBObject> tcs = cursor.toArray();
			cursor.close();

			String[] keys = new String[] {"id", "title", "label", "color", "startDate", "endDate", "isIPSprint", "originItemId"};
			if(cMap ==  null) {
				cMap = new HashMap<>(); 
				sprints = getByObjectId(sids, Container.class);
				for(DBObject sprint : sprints) {
					sprint.put("id", String.valueOf(sprint.get("_id")));
					Map<String, Object> row = new HashMap<>();
					for(int i=0; i<keys.length; i++) {
						if(sprint.containsField(keys[i])) {
							row.put(keys[i], sprint.get(keys[i]));
						}
					}
					cMap.put((String)sprint.get("id"), row);
				}
			}

			if(tMap ==  null) {
				tMap = new HashMap<>();
				teams = getByObjectId(tids, Team.class);
				for(DBObject team : teams) {
					team.put("id", String.valueOf(team.get("_id")));
					Map<String, Object> row = new HashMap<>();
					// Team rows copy only the first four keys: id, title, label and color. The
					// sprint date and flag keys do not apply to teams.
					for(int i=0; i<4; i++) {
						if(team.containsField(keys[i])) {
							row.put(keys[i], team.get(keys[i]));
						}	
					}
					tMap.put((String)team.get("id"), row);
				}
			}

			for(DBObject tc : tcs) {
				DBRef refT = (DBRef)tc.get("team");
				DBRef refC =  (DBRef)tc.get("container");
				// Team containers without both references are skipped. A reference whose id is
				// absent from the row maps yields a null team or container.
				if(refT !=  null && refC != null) {
					String id = String.valueOf(tc.get("_id"));
					tcIds.add(id);

					Map<String, Object> mtc = new HashMap<>();
					mtc.put("id", id);
					mtc.put("team", tMap.get(String.valueOf(refT.getId())));
					mtc.put("container", cMap.get(String.valueOf(refC.getId())));

					tcMAP.put(id, mtc);

				}
			}

			tcs.clear();
			tcs = null;

			if(sprints != null) {
				sprints.clear();
				sprints = null;
			}
			if(teams != null) {
				teams.clear();
				teams = null;
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e)); 
		}
		return tcMAP;
	}

	/**
	 * Finds bucket items local to the app (no jiraId and no tfsId) on the session's active board
	 * for the given issue types and current tenant.
	 */
	public List<Item> findBuckets(Session session, Collection<String> issueTypes, List<Boolean> archives) {
		Query query = new Query();
		query.addCriteria(Criteria.where("jiraId").exists(false));
		query.addCriteria(Criteria.where("tfsId").exists(false));
		query.addCriteria(Criteria.where("archive").in(archives));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(
				new ObjectId(session.getActiveSessionBoard())));
		query.addCriteria(Criteria.where("issueType.$id").in(
				KendisUtils.getListAsObjectIds2(issueTypes)
				));
		query.addCriteria(Criteria.where("tenant").is(
				UserContextUtil.getUserContext().getCurrentCompany().getTenant()
				));		
		return mongoTemplate.find(query, Item.class);
	}

	/**
	 * Syncs bucket items with session.getBuckets(). Existing items of a configured type are
	 * unarchived and retitled, all others are archived. Types with no item get a new Feature item,
	 * but only while buckets are enabled.
	 */
	public void addItemsAsBuckets(Session session) {
		Set<String> types = session.getBuckets().keySet();
		Map<String, Integer> exists = new HashMap<>();
		List<String> almIds = new ArrayList<>();
		// The null entry also matches bucket issue types that have no almAccountId.
		almIds.add(null);

		if(PropertyValidator.isValid(session.getAlmConfigurations())) {
			// Only the first ALM configuration is used. The TFS configuration is used only when
			// there is no valid ALM configuration.
			almIds.add(session.getAlmConfigurations().get(0).getAlmAccount().getId());
		} else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			almIds.add(session.getTfsAlmConfigurations().getAlmAccount().getId());
		}

		Query query = new Query();
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("almAccountId").in(almIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		List<IssueType> iTypes = mongoTemplate.find(query, IssueType.class);
		List<Boolean> archive = new ArrayList<>();
		// A null in an $in list also matches documents where the field is missing, so items that
		// were never archived are found too.
		archive.add(true); archive.add(false); archive.add(null);

		List<String> ids = iTypes.stream().map(IssueType::getId).collect(Collectors.toList());
		ids.addAll(types);

		List<Item> items = findBuckets(session, ids, archive);

		int index = 0;
		for(Item item: items) {
			if(session.getBucketEnabled() && 
					session.getBuckets().containsKey(item.getIssueType().getId())) {
				// If several items share a type, the index of the last one wins, and only that
				// item is retitled.
				exists.put(item.getIssueType().getId(), index);
				item.setArchive(false);
			} else {
				item.setArchive(true);
			}
			index++;
		}

		if(session.getBucketEnabled()) {
			List<SessionBoard> boards = new ArrayList<>();
			boards.add(new SessionBoard(session.getActiveSessionBoard()));
			List<Status> statuses = statusRepository.findByWorkFlowAndCategory(
					session.getItemWorkFlow(),  
					EnumStatusCategory.OPEN.getCode()
					);

			for(String typeId: types) {
				if(!exists.containsKey(typeId) && exists.get(typeId) == null) {
					Item _new = new Item();
					_new.setId(String.valueOf(ObjectId.get()));
					_new.setIssueType(new IssueType());
					_new.setTitle(session.getBuckets().get(typeId).getTitle());
					_new.getIssueType().setId(typeId);
					_new.setSessionBoards(boards);
					_new.setType(Item.Type.Feature.name());
					// Assumes the workflow has at least one OPEN status; with none, get(0) throws
					// and nothing is saved.
					_new.setStatus(statuses.get(0));
					items.add(_new);
				} else {					
					if(exists.get(typeId)!=null && exists.get(typeId)< items.size()) {
						items.get(exists.get(typeId)).setTitle(session.getBuckets().get(typeId).getTitle());
					}
				}
			}
		}

		// Saves archived items as well as new and updated ones.
		itemRepository.save(items);
	}

	public void addAuditLogEntryInActiveSprintForSingleItem(Item item) {
		try {
			if (!(PropertyValidator.isValid(item))) {
				return;
			}

			if (!isItemInActiveSprint(item)) {
				return;
			}

			User loggedInUser = (PropertyValidator.isValid(UserContextUtil.getUserContext()) && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) ? UserContextUtil.getUserContext().getLoggedInUser() : null;
			TeamContainer teamContainer = PropertyValidator.isValid(item.getTeamContainers()) ? item.getTeamContainers().get(0) : null;
			SessionBoard sessionBoard = item.getSessionBoards().get(0);
			// With no logged-in user, for example on a webhook call, the entry is recorded under
			// "Webhook".
			String userName = PropertyValidator.isValid(loggedInUser) ? loggedInUser.getUserName() : "Webhook";
			if (PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(sessionBoard)) {
				addAuditLogEntryForSprintChange(userName, item, sessionBoard, teamContainer.getTeam(), teamContainer.getContainer());
			} 
		} catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex)); 
		}
	}

	/**
	 * Records a sprint change for one item against its team and sprint, always with spill-over
	 * off.
	 */
	private void addAuditLogEntryForSprintChange(String userName, Item item, SessionBoard board, Team team, Container container) {
		boolean isSpillOver = false;
		try {
			List<Item> itemsForAuditLog = Collections.singletonList(item);

			if(PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
				List<String> teamIds = Collections.singletonList(team.getId());
				List<String> sprintIds = Collections.singletonList(container.getId());
				Map<String, Object> map = new HashMap<>();
				KendisUtils.putStartEndSprintParam(map, board, teamIds, sprintIds);
				saveSpillOverOver(userName, map, teamIds, sprintIds, null, null, isSpillOver, null, itemsForAuditLog, false);
			}	
		} catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex)); 
		}

	}

	/**
	 * An item counts as in an active sprint only when its velocity record has a baseline audit log
	 * id and no spill-over audit log id. Only the item's first session board and first team
	 * container are checked.
	 */
	private boolean isItemInActiveSprint(Item item) {
		if (!(PropertyValidator.isValid(item)) || !(PropertyValidator.isValid(item.getTeamContainers()))
				|| !(PropertyValidator.isValid(item.getSessionBoards()))) {
			return false;
		}
		SessionBoard itemSessionBoard = item.getSessionBoards().get(0);
		TeamContainer teamContainer = item.getTeamContainers().get(0);
		if (!(PropertyValidator.isValid(teamContainer.getTeam())) || !(PropertyValidator.isValid(teamContainer.getContainer())) || !(PropertyValidator.isValid(itemSessionBoard))) {
			return false;
		}
		TeamSprintVelocity teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardIdAndTeamIdAndSprintId(itemSessionBoard.getId(), teamContainer.getTeam().getId(), teamContainer.getContainer().getId());
		if(!(PropertyValidator.isValid(teamSprintVelocity))) {
			return false;
		}
		return (PropertyValidator.isValid(teamSprintVelocity.getLastBaseLineAuditLogId()) && !(PropertyValidator.isValid(teamSprintVelocity.getLastSpillOverAuditLogId())));
	}

	public Map<String, List<String[]>> removeEmptyCards(Collection<String> parentIds, boolean useThread) {
		// Company id and tenant are read here on the calling thread and passed in, so the worker
		// thread never reads the user context itself.
		final String cid = UserContextUtil.getUserContext().getCurrentCompany().getId();
		final String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		if(useThread) {
			new Thread(()-> {
				try {
					Thread.sleep(800); // short delay before the cleanup runs
					findAndRemoveEmptyCards(parentIds, cid, tenant, null);
				} catch (Exception e) {
					LOGGER.error("Error while finding and removing empty cards asynchronously for company {}." + StringUtils.getTraceString(e));
				}
			}).start();
			return null;
		} else {
			return findAndRemoveEmptyCards(parentIds, cid, tenant, null);
		}
	}

	public void removeEmptyCards(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {
		new Thread(() -> findAndRemoveEmptyCards(parentIds, cid, tenant, itemTcs)).start();
	}

	/**
	 * Removes a Feature's team container when no child item sits in it and no item link uses it as
	 * source or target. Returns null when cid or tenant is missing, when nothing qualifies, or on
	 * error. Otherwise it returns item id to [teamId, containerId] pairs and pushes them to the
	 * company.
	 */
	public Map<String, List<String[]>> findAndRemoveEmptyCards(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {

		Map<String, List<String[]>> keys = new HashMap<>();

		if (!(PropertyValidator.isValid(cid)) || !(PropertyValidator.isValid(tenant))) {
			return null;
		}

		try {
			// Fetches items/tcs and dependencies
			List<Item> items = itemRepository.findByIdInOrParentIdInAndTeamContainersExists(parentIds, parentIds, true);

			// Maps each Feature team container id to the index of its Feature in items, so the
			// owning item can be found later without another query.
			Map<String, Integer> parentTCMap = new HashMap<>();
			Set<String> childTcs = new HashSet<>();
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					if (item.getType().equals(Item.Type.Feature.name())) {
						for(TeamContainer tc : item.getTeamContainers()) {
							parentTCMap.put(tc.getId(), i);
						}
					} else if(PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						// Child items count only by their first team container.
						childTcs.add(item.getTeamContainers().get(0).getId());
					}
				}
			}

			// Guava's Sets.difference is a live view over both sets. Neither set is changed after
			// this point, so the view stays stable.
			Set<String> parentTCsWithOutChild = Sets.difference(parentTCMap.keySet(), childTcs); // Difference beween all parent tcs and child tcs

			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("sourceTeamContainerId");
			query.fields().include("targetTeamContainerId");
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(new Criteria().orOperator(
					Criteria.where("sourceTeamContainerId").in(parentTCsWithOutChild),
					Criteria.where("targetTeamContainerId").in(parentTCsWithOutChild)
					));
			List<ItemLink> links = mongoTemplate.find(query, ItemLink.class);
			Set<String> linkedTCs = new HashSet<>();
			for (ItemLink link : links) {
				linkedTCs.add(link.getSourceTeamContainerId());
				linkedTCs.add(link.getTargetTeamContainerId());
			}

			Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild, linkedTCs); // Difference beween all parent tcs and tcs with dependencies

			Map<String, StringBuilder> itemToTCsMap = new HashMap<>();
			Set<org.bson.types.ObjectId> itemIdsToUpdate = new HashSet<>();
			StringBuilder cases = new StringBuilder();
			for (String tcId : parentTCsWithOutDependencies) {
				Item item = items.get(parentTCMap.get(tcId));
				// Skips an item only when it has neither a TFS id nor a Jira id, so only items
				// with an ALM id lose cells.
				if(!(PropertyValidator.isValid(item.getTfsId())) && !(PropertyValidator.isValid(item.getJiraId()))) {
					continue;
				}

				if(!(PropertyValidator.isValid(item.getTeamContainers()))) {
					continue;
				}
				TeamContainer tc = null;
				if(PropertyValidator.isValid(item.getTeamContainers())) {
					int index = item.getTeamContainers().indexOf(new TeamContainer(tcId));
					if(index > -1 && index < item.getTeamContainers().size()) {
						tc = item.getTeamContainers().get(index);
					}
				}
				// With itemTcs given, only the one team container named for that item is removed.
				// With null, every qualifying container of the item is removed.
				if(tc != null && (itemTcs == null || tc.getId().equals(itemTcs.get(item.getId())))) {
					String itemId = item.getId();
					itemIdsToUpdate.add(new org.bson.types.ObjectId(itemId));
					if(itemToTCsMap.get(itemId) == null) {
						itemToTCsMap.put(itemId, new StringBuilder());
					}
					if(itemToTCsMap.get(itemId).length()>0) {
						itemToTCsMap.get(itemId).append(",");
					}
					// Collects the ids as shell-style ObjectId literals, because they are pasted
					// into the JSON text parsed below.
					itemToTCsMap.get(itemId).append("ObjectId('").append(tc.getId()).append("')");
					if(keys != null) {
						if(keys.get(itemId) == null) {
							keys.put(itemId, new ArrayList<>());
						}
						keys.get(item.getId()).add(new String[] {tc.getTeam().getId(), tc.getContainer().getId()});
					}
				}
			}

			if(itemIdsToUpdate.isEmpty()) {
				return null;
			}
			for(Map.Entry<String, StringBuilder> entry: itemToTCsMap.entrySet()) {
				String key = entry.getKey();
				StringBuilder val = entry.getValue();
				if(cases.length()>0) {
					cases.append(",");
				}
				// One $switch branch per item keeps only the teamContainers entries whose $id is
				// not listed. For example, an item with two qualifying containers gets one branch
				// listing both ids.
				cases.append("{'case':{'$eq':['$_id',ObjectId('").append(key).append("')]},'then':{'$filter':{'input':'$teamContainers','cond':{'$not':{'$in':['$$this.$id',[")
				.append(val.toString())
				.append("]]}}}}}");
			}
			if(cases.length()<=0) {
				return null;
			}

			StringBuilder json = new StringBuilder("{");
			json
			.append("'teamContainers':{$switch:{branches:[")
			.append(cases.toString())
			.append("],default:'$teamContainers' } }");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", itemIdsToUpdate);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			// Writes the computed teamContainers back into the same 'item' documents by _id.
			// whenNotMatched discard means the stage never inserts new documents.
			DBObject merge = new BasicDBObject("$merge", BasicDBObject.parse("{into:'item',whenMatched:'merge',whenNotMatched:'discard'}"));

			// Writes the filtered teamContainers back into the matched items
			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			Cursor cursor = collection.aggregate(pipeline, ao);
			cursor.close();

			if(keys == null) {
				return null;
			}

			Gson gson = new Gson();
			HashMap<String, Object> response = new HashMap<>();
			Map<String, Object> metaMap = new HashMap<>();
			response.put("type", "Board");
			metaMap.put("event", "EMPTY_CELL");
			metaMap.put("type", "Board");
			response.put("metaMap", gson.toJson(metaMap));
			response.put("removedTcKeys", keys);
			PushSender.sendPushMsg(cid, gson.toJson(response));

			return keys;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	public List<DBObject> findDependencies(final Set<String> logs, 
			Collection parentIds, 
			Collection childrenIds, 
			String tenant, 
			Class<?> clazz, 
			List<String> refs, 
			Set<String> refIds, 
			List<String> sessionBoardIds) {

		// Returns the link documents of the given tenant that touch any of the given ids. With no
		// ids the tenant filter alone applies, narrowed only by session boards when they are
		// given. Returns null when the tenant is missing or on error.
		if(PropertyValidator.isValid(tenant)) {
			try {
				Long startTime = new Date().getTime();
				List<String> ids = new ArrayList<>();

				// parentIds and childrenIds together feed the generic item-id fields. Each also
				// feeds its own feature or user-story fields.
				if(parentIds != null) ids.addAll(parentIds);
				if(childrenIds != null) ids.addAll(childrenIds);

				String dbname = KendisUtils.dbName(clazz);

				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));

				if(PropertyValidator.isValid(ids)) {
					query.addCriteria(new Criteria().orOperator(
							Criteria.where("sourceItemId").in(ids),
							Criteria.where("targetItemId").in(ids),
							Criteria.where("sourceFeatureId").in(parentIds),
							Criteria.where("targetFeatureId").in(parentIds),
							Criteria.where("sourceUserStoryId").in(childrenIds),
							Criteria.where("targetUserStoryId").in(childrenIds)
							));
				}

				if(PropertyValidator.isValid(sessionBoardIds)) {
					query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
				}

				DBCursor dbc = mongoTemplate.getCollection(dbname).find(query.getQueryObject());

				Long endTime = new Date().getTime();
				// Appends elapsed milliseconds for the query and for processing to logs.
				logs.add("query "+ dbname + " time : " + (endTime - startTime));
				startTime = endTime;

				DBObject dbo;
				List<DBObject> result = new ArrayList<>();
				while(dbc.hasNext()) {
					dbo = dbc.next();
					// Each document goes through DBUtils.parseDocument before being returned. refs
					// and refIds are passed through to it.
					DBUtils.parseDocument(dbo, clazz, refs, refIds);
					result.add(dbo);
				}
				endTime = new Date().getTime();
				logs.add("processing "+ dbname + " time : " + (endTime - startTime));
				startTime = endTime;

				return result;
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		return null;
	}

	public HashMap<String, Object> saveSpillOverOver(String uname, Map<String, Object> mapBidByTidSid, List<String> tids, List<String> sids,
	        String cid, String syncId, Boolean isSpillOver, JiraSprint jiraSprint, List<Item> itemsForAuditLog,
	        boolean updateTSV) throws Exception {
	
		// The same Gson writes audit data and the pushed response, with dates in the FULL style.
		Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
	
		HashMap<String, Object> response = new HashMap<>();
	
		List<String> tcIds = new ArrayList<>();
		List<SessionBoard> sb = new ArrayList<>();
	
		Map<String, String> baseLineDataIds = new HashMap<>();
	
		HashMap<String, AuditLog> auditMap = new HashMap<>();
		HashMap<String, Map<String, Object>> iMap = new HashMap<>();
		Map<String, Map<String, Object>> _baseLines = new HashMap<>();
		HashMap<String, TeamSprintVelocity> velMap = new HashMap<>();
	
		// mapBidByTidSid carries "bids", "tids_<bid>" and "sids_<bid>", "tenant_<bid>", the board
		// id under each teamId_sprintId key, and optional "debug" and "end_action".
		List<String> bids = (List<String>) mapBidByTidSid.get("bids");
	
		Date now = new Date();
		List<TeamSprintVelocity> tcVels = null;
	
		boolean isSpecficItemsUpdate = false;
		boolean debug = mapBidByTidSid.get("debug") != null;
		// Team and sprint ids are joined with this token into a "teamId_sprintId" key. Splitting
		// it back below takes part 0 as team and part 1 as sprint, so neither id may contain "_".
		String token = "_";
		try {
	
			for (String bid : bids) {
				sb.add(new SessionBoard(bid));
			}
	
			if(debug) {
				LOGGER.debug( "1..... start-end Sprint ..... srvice....."+  "");
			}
	
			List<Item> items = null;
			Map<String, Object> tcMAP = findTeamContainers(tcIds, KendisUtils.getListAsObjectIds(tids),
			        KendisUtils.getListAsObjectIds2(sids), null, null);
	
			tcVels = teamSprintVelocityRepository.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(bids, sids, tids);
	
			// A spill-over loads no items, so its item maps stay empty. A baseline uses the
			// caller's items when given, and marks the run as item-specific. Otherwise it uses all
			// non-archived user stories on the boards.
			if(!isSpillOver) {
				if(!PropertyValidator.isValid(itemsForAuditLog)) {
					items = itemRepository.findBySessionBoardsInAndTeamContainersIdInAndTypeAndArchiveNot(sb , tcIds ,
					        Item.Type.UserStory.name() , true);
				} else {
					items = itemsForAuditLog;
					isSpecficItemsUpdate = true;
				}
			}
	
			if(debug) {
				LOGGER.debug( "2..... start-end Sprint ..... fetched....."+ "");
			}
	
			// A baseline resets the committed load to 0 before the item loop adds story points
			// back. Without the reset, load would pile up on each run.
			if (PropertyValidator.isValid(tcVels)) {
				for (TeamSprintVelocity tcVel : tcVels) {
					if (!isSpillOver) {
						tcVel.setCommitedLoad((double)0);
					}
					String tid_sid = tcVel.getTeamId() + token + tcVel.getSprintId();
					velMap.put(tid_sid, tcVel);
					if (isSpillOver && PropertyValidator.isValid(tcVel.getLastBaseLineAuditLogId())) {
						baseLineDataIds.put(tcVel.getLastBaseLineAuditLogId(), tid_sid);
					}
				}
			} else {
				tcVels = new ArrayList<>();
			}
	
			if (baseLineDataIds.size() > 0) {
				if(debug) {
					LOGGER.debug("3..... start-end Sprint ..... pervuios start sprints from AuditLog using findByIdIn....."+ "");
				}
				List<AuditLog> lastAudit = auditLogRepository.findByIdIn(baseLineDataIds.keySet());
				if (PropertyValidator.isValid(lastAudit)) {
	
					TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
					};
	
					for (int i = 0; i < lastAudit.size(); i++) {
						if (baseLineDataIds.containsKey(lastAudit.get(i).getId())) {
							_baseLines.put(baseLineDataIds.get(lastAudit.get(i).getId()),
							        gson.fromJson(lastAudit.get(i).getAuditData(), T.getType()));
						}
					}
	
				}
				if(debug) {
					LOGGER.debug( "4..... start-end Sprint ..... AuditLog fetching done....."+ "");
				}
			}
	
			// Every team × sprint pair of every board gets a velocity row, with zero velocity and
			// load if none is stored, and an empty item map. Each pair therefore gets an audit log
			// even with no items. For example, 2 teams and 3 sprints give 6 keys.
			for (String bid : bids) {
	
				List<String> bTids = (List<String>) mapBidByTidSid.get("tids_" + bid);
				List<String> bSids = (List<String>) mapBidByTidSid.get("sids_" + bid);
	
				if (PropertyValidator.isValid(bTids) && bTids.size() > 0 && PropertyValidator.isValid(bSids) && bSids.size() > 0 ) {
	
					for (String sprintId : bSids) {
						for (String teamId : bTids) {
	
							String tid_sid = teamId + token + sprintId;
	
							if(!velMap.containsKey(tid_sid)) {
								TeamSprintVelocity tsv = new TeamSprintVelocity();
								tsv.setTeamId(teamId);
								tsv.setSprintId(sprintId);
								tsv.setVelocity((double)0);
								tsv.setCommitedLoad((double)0);
								tsv.setSessionBoardId((String) mapBidByTidSid.get(tid_sid));
								if( mapBidByTidSid.containsKey(tsv.getSessionBoardId()) ) {
									tsv.setTenant((String) mapBidByTidSid.get("tenant_"+tsv.getSessionBoardId()));
								}
	
								velMap.put(tid_sid, tsv);
								tcVels.add(tsv);
							}
							iMap.put(tid_sid, new HashMap<>());
						}
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "5..... start-end Sprint ..... Team/Sprint Vel Map created"+ "");
			}
	
			List<SessionBoard> baords  = null;
	
			if (PropertyValidator.isValid(items)) {
				if(debug) {
					LOGGER.debug( "6..... start-end Sprint ..... processing items size ["+ items.size() + "] ");
				}
	
				for (Item item : items) {
					
					Map<String, Object> tc = null;
					// Only the item's first team container decides its team and sprint. Items
					// whose container is not in tcMAP are skipped.
					if (PropertyValidator.isValid(item.getTeamContainers())
					&& PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						tc = (Map<String, Object>) tcMAP.get(item.getTeamContainers().get(0).getId());
					}
	
					if(PropertyValidator.isValid(tc)) {
	
								// The boards of the first matched item are set on every later
								// item.
								if(baords == null) {
									baords = item.getSessionBoards();
								}
	
								// Item key fallback order is jiraId, tfsId, originItemId, then id.
								// The feature key below follows the same order.
								String key = item.getJiraId();
	
	
								Item feature =  item.getParent();
								List<TeamContainer>  parenTcs =  PropertyValidator.isValid(feature) ? feature.getTeamContainers() : null;
	
								if(!PropertyValidator.isValid(key)) {
									key = item.getTfsId();
								}
								
								if(!PropertyValidator.isValid(key)) {
									key = item.getOriginItemId();
								}
	
								if(!PropertyValidator.isValid(key)) {
									key = item.getId();
								}
						
								// Items without a parent feature that has team containers are left
								// out of both the audit data and the committed load.
								if(PropertyValidator.isValid(feature) && PropertyValidator.isValid(parenTcs)) {
	
									// The key is built from the container's team id and container
									// id. It must be one of the pairs prepared above, because iMap
									// and velMap are read with it.
									String tid_sid = ((Map<String, Object>) tc.get( "team")).get("id") + token + ((Map<String, Object>) tc.get( "container")).get("id");
	
									item.setSessionBoards(baords);
	
									HashMap<String, Object> trimedItem = item.toMap();
										List<Map<String, Object>> tcList = new ArrayList<>();
										if(tc != null) {
											tcList.add(tc);
										}
										trimedItem.put("teamContainers", tcList);
	
									HashMap<String, Object> parent =  feature.toMap();
	
									String featureKey = null;
									String featureKeyLink = null;
	
									HashMap<String, Object> _parent = (HashMap<String, Object>) trimedItem.get("parent");
									if(PropertyValidator.isValid(_parent)) {
										if(PropertyValidator.isValid(feature.getJiraId())) {
											featureKey = feature.getJiraKey();
											_parent.put("keyType", "jiraKey");
											_parent.put("jiraIssueTypeId", feature.getJiraIssueTypeId());
										}else if(PropertyValidator.isValid(feature.getTfsId())) {
											featureKey = feature.getTfsId();
											featureKeyLink = feature.getTfsURL();
											_parent.put("keyType", "tfsId");
											_parent.put("tfsItemTypeIcon", feature.getTfsItemTypeIcon());
				
										}else if(PropertyValidator.isValid(feature.getKendisKey())) {
											featureKey = feature.getKendisKey();
											featureKeyLink =  feature.getExternalReferenceURL();
											_parent.put("keyType", "kendisKey");
										}else if(PropertyValidator.isValid(feature.getJiraKey())) {
											featureKey = feature.getJiraKey();
											featureKeyLink = feature.getExternalReferenceURL();
											_parent.put("keyType", "kendisKey");
	
										}
										_parent.put("key", featureKey);
										_parent.put("keyLink", featureKeyLink);
	
									}
	
									String key2 = feature.getJiraId();
									if (!PropertyValidator.isValid(key2)) {
										key2 = feature.getTfsId();
									}
	
									if(!PropertyValidator.isValid(key2)) {
										key2 = feature.getOriginItemId();
									}
	
									if (!PropertyValidator.isValid(key2)) {
										key2 = feature.getId();
									}
	
									// The parent is stored once per pair, with its team containers
									// resolved through tcMAP. Ids missing from tcMAP are dropped.
									if (iMap.get(tid_sid) != null && iMap.get(tid_sid).containsKey(key2) == false) {
	
										tcList = new ArrayList<>();
	
											if (PropertyValidator.isValid(parenTcs)) {
												for (int j = 0; j < parenTcs.size(); j++) {
													tc = (Map<String, Object>) tcMAP.get(parenTcs.get(j).getId());
													if (tc != null) {
														tcList.add(tc);
													}
												}
											}
	
										parent.put("teamContainers", tcList);
	
										iMap.get(tid_sid).put(key2, parent);
									}
	
									iMap.get(tid_sid).put(key, trimedItem);
	
									TeamSprintVelocity tsv = velMap.get(tid_sid);
									// With updateTSV false, the velocity rows are left unchanged.
									if(updateTSV) {
									if(isSpillOver) {
										tsv.setLastSpillOverDate(now);
									}else {
										tsv.setCommitedLoad(tsv.getCommitedLoad() + item.getStoryPoints());
										tsv.setLastBaseLineDate(now);
									}
								}
							}
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "7..... start-end Sprint ..... processing for new Audit logs"+ "");
			}
	
			Set<String> tids_sids = iMap.keySet();
	
			for(String tid_sid: tids_sids) {
				if (PropertyValidator.isValid(iMap.get(tid_sid))) {
	
					Set<String> keys = iMap.get(tid_sid).keySet();
					for(String key: keys) {
						if (_baseLines.containsKey(tid_sid)) {
							_baseLines.get(tid_sid).remove(key);
						}
					}
	
					if(auditMap.containsKey(tid_sid) == false ) {
	
						AuditLog log = new AuditLog();
						// The id is made here, not by the store, so velocity rows can point at the
						// log before it is saved.
						log.setId(ObjectId.get().toHexString());
	
						log.setCreatedBy(uname);
						log.setUpdatedBy(uname);
						log.setCreatedOn(now);
						log.setUpdatedOn(now);
	
						log.setEventType((isSpillOver)? "SPILL_OVER" : "BASE_LINE");
						log.setSessionBoardId( (String) mapBidByTidSid.get(tid_sid));
						log.setAuditMeta(new HashMap<>());
	
						if(PropertyValidator.isValid(itemsForAuditLog)) {
	
							// The previous baseline log id is read from the velocity here, before
							// the save step overwrites it with this run's log id.
							log.setLinkedBaseLineAuditLogId( (PropertyValidator.isValid(velMap.get(tid_sid)) )  //
									? velMap.get(tid_sid).getLastBaseLineAuditLogId() : null);
	
							List<String> itemKeys = new ArrayList<>();
							if(PropertyValidator.isValid(items)) {
								// An item key is its jiraKey, else its tfsId, else its kendisKey,
								// which may be null.
								itemKeys =  items.stream().map(item -> {
									if(PropertyValidator.isValid(item.getJiraKey()))
										return item.getJiraKey();
									else if(PropertyValidator.isValid(item.getTfsId()))
										return item.getTfsId();
									else
										return item.getKendisKey();
								}).collect(Collectors.toList());
	
								log.getAuditMeta().put("itemKeys", itemKeys);
							}
						}
	
						
						if( mapBidByTidSid.containsKey(log.getSessionBoardId()) ) {
							log.setTenant((String) mapBidByTidSid.get("tenant_"+log.getSessionBoardId()));
						}
	
						String[] team_sprint = tid_sid.split(token);
						log.getAuditMeta().put("teamId", team_sprint[0]);
						log.getAuditMeta().put("sprintId", team_sprint[1]);
						auditMap.put(tid_sid, log);
					}
	
					// A spill-over stores the stored baseline minus the current item keys, or an
					// empty map when no baseline is held. A baseline stores the current items.
					if (isSpillOver) {
						if (_baseLines.containsKey(tid_sid)) {
							auditMap.get(tid_sid).setAuditData( gson.toJson(_baseLines.get(tid_sid)) );
						} else {
							auditMap.get(tid_sid).setAuditData(gson.toJson(new HashMap<>()));
						}
					} else {
						auditMap.get(tid_sid).setAuditData(gson.toJson(iMap.get(tid_sid)));
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "8..... start-end Sprint ..... processed new Audit logs size ["+ auditMap.size()+ "]" );
			}
	
			boolean saveData;
			List<AuditLog> missed = new ArrayList<>();
			for(String key: tids_sids) {
	
				// A spill-over needs an earlier baseline, meaning both a date and a log id.
				// Otherwise the log is taken out of auditMap, marked SKIP_SPILL_OVER and saved on
				// its own, so it is left out of the response.
				if (velMap.containsKey(key) && auditMap.containsKey(key)) {
					
					if (isSpillOver) {
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineDate())
						        && PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())) {
							if(updateTSV) {
								velMap.get(key).setLastSpillOverAuditLogId(auditMap.get(key).getId());
								velMap.get(key).setLastSpillOverDate(now);
							}
						} else {
							if(updateTSV) {
								velMap.remove(key);
							}
							AuditLog empty = auditMap.remove(key);
							empty.setEventType( "SKIP_SPILL_OVER");
							missed.add(empty);
						}
					} else {
	
						// A baseline over an existing baseline is marked BASE_LINE_2. Without a
						// velocity update, a run on caller-given items is marked ITEM_ADD.
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())
						        && auditMap.containsKey(key)) {
							auditMap.get(key).setEventType( "BASE_LINE_2");
						}
	
						if(updateTSV) {
							// A new baseline points the row at this log and clears the spill-over
							// link.
							velMap.get(key).setLastBaseLineAuditLogId(auditMap.get(key).getId());
							velMap.get(key).setLastBaseLineDate(now);
							velMap.get(key).setLastSpillOverAuditLogId(null);
						}else if(isSpecficItemsUpdate) {
							auditMap.get(key).setEventType( "ITEM_ADD");
						}
					}
				}
			}
	
			saveData = true;
			if (isSpillOver) {
			}
	
			if (saveData) {
				auditLogRepository.save(auditMap.values());
	
				if(debug) {
					LOGGER.debug( "9..... start-end Sprint ..... saved Audit logs" + "");
				}
	
				if(updateTSV) {
					tcVels = teamSprintVelocityRepository.save(tcVels);
				}
	
				if(debug) {
					LOGGER.debug( "10..... start-end Sprint ..... saved Team/Sprint Vel" + "");
				}
	
			}else{
				auditMap = new HashMap<>();
				tcVels = new ArrayList<>();
			}
	
			if(missed.size() > 0) {
				auditLogRepository.save(missed);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString( e));
		}
	
	
		Map<String, Object> metaMap = new HashMap<String, Object> ();
		response.put("type", "Board");
	
		metaMap.put("event", "Velocity");
		metaMap.put("type", "Board");
	
		// Without a syncId, the message is flagged as coming from Jira.
		if(syncId == null) {
			metaMap.put("isJira", true);
		}else {
			metaMap.put("syncId", syncId);
		}
	
		if(bids.size() == 1) {
			metaMap.put("boardId", bids.get(0));
		}
	
		response.put("metaMap", gson.toJson(metaMap));
	
		response.put("auditMap", gson.toJson(auditMap));
		response.put("velocities", tcVels);
		response.put("sprintIds", sids);
	
		if(jiraSprint != null) {
			response.put("sprintJiraId", jiraSprint.getId());
			response.put("sprintState", jiraSprint.getState());
		}
		response.put("time", now.getTime());
	
		if(isSpillOver) {
			response.put("isSpillOver", isSpillOver);
		}
	
		response.put("end_action", mapBidByTidSid.get("end_action"));
		
		// The push goes to everyone when a syncId is set, else to the client cid. With neither,
		// auditMap goes back as objects rather than JSON.
		if (PropertyValidator.isValid(syncId)) {
			PushSender.sendMsg(gson.toJson(response));
			if(debug) {
				LOGGER.debug( "11..... start-end Sprint ..... pushed" + "");
			}
		} else if (PropertyValidator.isValid(cid)) {
			PushSender.sendPushMsg(cid, gson.toJson(response));
			if(debug) {
				LOGGER.debug( "12..... start-end Sprint ..... pushed" + "");
			}
		} else {
			/* no push target: hand the audit logs back to the caller */
			response.put("auditMap", auditMap);
		}
		return response;
	}

	@Override
	public List<CanvasBoard> getSystemTemplates(Boolean isSystem) {

		Query query = new Query();
		query.addCriteria(Criteria.where("isSystem").is(true));

		return mongoTemplate.find(query, CanvasBoard.class);
	}

	public void checkIfSessionLocked(String sessionId, String currentEvent) throws BradevanJiraException {
		// 599999 ms is one millisecond under 10 minutes.
		checkIfSessionLockedWithTime(sessionId, currentEvent, Constants.WAIT_FOR_LOCKED_OBJECT);
	}

	public void checkIfSessionLocked(String sessionId, String currentEvent, String type) throws BradevanJiraException {
		checkIfSessionLockedWithTime(sessionId, currentEvent, Constants.WAIT_FOR_LOCKED_OBJECT, type);
	}

	public void checkIfSolutionBoardLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfSolutionBoardLockedWithTime(sessionId, currentEvent, Constants.WAIT_FOR_LOCKED_OBJECT, type);
	}

	public void checkIfRiskRegisterLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfRiskRegisterLockedWithTime(sessionId, currentEvent, Constants.WAIT_FOR_LOCKED_OBJECT, type);
	}

	public boolean isLockedObjectFound(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		query.addCriteria(Criteria.where("type").is(null));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			// A lock older than waitTime counts as not found. Unlike the check methods, this one
			// never creates or removes a lock.
			if ((System.currentTimeMillis() - locked.getLockTime()) > waitTime) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		// For NOTIFICATION_EVENT, only locks held for that same event count. Its exception message
		// is the remaining wait in ms. For example, 599999 − 100000 elapsed gives "499999".
		if ("NOTIFICATION_EVENT".equals(currentEvent)) {
			query.addCriteria(Criteria.where("lockedForEvent").is(currentEvent));
		}
		query.addCriteria(Criteria.where("type").is(null));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			Long diff = (System.currentTimeMillis() - locked.getLockTime());
			// A diff equal to waitTime still counts as locked.
			if (diff <= waitTime) {
				if ("NOTIFICATION_EVENT".equals(currentEvent)) {
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							(waitTime - diff) + "");
				} else {
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							"Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
				}
			} else {
				// An expired lock is replaced by one for currentEvent, stamped now.
				this.removeSessionLock(sessionId);
				mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
			}
		} else {
			mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
		}

	}

	/**
	 * Locks are scoped by type. The overload without type matches only locks whose type is null.
	 */
	public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime, String type)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		query.addCriteria(Criteria.where("type").is(type));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			Long diff = (System.currentTimeMillis() - locked.getLockTime());
			if (diff <= waitTime) {
				throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
			} else {
				this.removeSessionLock2(sessionId, type);
				mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis(), type));
			}
		} else {
			mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis(), type));
		}

	}

    /**
     * Takes or refreshes a lock keyed by risk register, type and the logged-in user's tenant. It
     * throws if a younger lock exists, and otherwise replaces any stale lock with one for
     * currentEvent.
     */
    public void checkIfRiskRegisterLockedWithTime(String riskRegisterId, String currentEvent, Long waitTime, String type) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        // The replacement lock is built before the check, so its lockTime is taken at lookup time.
        LockedObject newLocked = new LockedObject();
        newLocked.setRiskRegisterId(riskRegisterId);
        newLocked.setType(type);
        newLocked.setLockedForEvent(currentEvent);
        newLocked.setLockTime(System.currentTimeMillis());
        if (PropertyValidator.isValid(locked)) {
            // A lock counts as held while its age is at most waitTime, and equality still blocks.
            // With lockTime 1000, now 1500 and waitTime 600, the age is 500, so this throws.
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                // The exception carries the LOCKED HTTP status and names the event that holds the
                // lock.
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeRiskRegisterLock(riskRegisterId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }

    }

    /**
     * This lookup does not filter by tenant, while removeSolutionBoardLock does.
     */
    public void checkIfSolutionBoardLockedWithTime(String solutionBoardId, String currentEvent, Long waitTime, String type) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("solutionBoardId").is(solutionBoardId));
        query.addCriteria(Criteria.where("type").is(type));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        LockedObject newLocked = new LockedObject();
        newLocked.setSolutionBoardId(solutionBoardId);
        newLocked.setType(type);
        newLocked.setLockedForEvent(currentEvent);
        newLocked.setLockTime(System.currentTimeMillis());
        if (PropertyValidator.isValid(locked)) {
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeSolutionBoardLock(solutionBoardId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }

    }

    /**
     * is(null) also matches documents with no type field, so only untyped session locks are
     * removed here.
     */
    public void removeSessionLock(String sessionId) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSessionLock(String sessionId, String event) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Removes only locks of the given type. A null type behaves like removeSessionLock(sessionId).
     */
    public void removeSessionLock2(String sessionId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(type));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSolutionBoardLock(String solutionBoardId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("solutionBoardId").is(solutionBoardId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeRiskRegisterLock(String riskRegisterId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * 10 minutes minus 1 ms is 599999 ms. Combined with the <= check, a lock exactly 600000 ms old
     * counts as expired and is replaced.
     */
    public void checkIfReleaseTrainLocked(String releaseTrainId, String currentEvent) throws BradevanJiraException {
        long waitTime = (1000 * 60 * 10) - 1;// wait for 10 min then remove
        checkIfReleaseTrainLockedWithTime(releaseTrainId, currentEvent, waitTime);

    }

    /**
     * Release train locks are keyed only by releaseTrainId, with no type or tenant. An expired
     * lock and any others for the same id are removed before the new one is saved.
     */
    public void checkIfReleaseTrainLockedWithTime(String releaseTrainId, String currentEvent, Long waitTime) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);

        if (PropertyValidator.isValid(locked)) {
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeReleaseTrainLock(releaseTrainId);
                LockedObject obj = new LockedObject();
                obj.setReleaseTrainId(releaseTrainId);
                obj.setLockedForEvent(currentEvent);
                obj.setLockTime(System.currentTimeMillis());
                mongoTemplate.save(obj);
            }
        } else {
            LockedObject obj = new LockedObject();
            obj.setReleaseTrainId(releaseTrainId);
            obj.setLockedForEvent(currentEvent);
            obj.setLockTime(System.currentTimeMillis());
            mongoTemplate.save(obj);
        }

    }

    public void removeReleaseTrainLock(String releaseTrainId) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Removes the lock only when it was taken for the same event, so a lock held for another event
     * stays.
     */
    public void removeReleaseTrainLock(String releaseTrainId, String event) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        mongoTemplate.remove(query, LockedObject.class);
    }

    @Override
    public SessionBoard getSessionBoardbyId(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        // Only containers and _id are loaded, so other fields of the returned board are unset.
        // Returns null when nothing matches.
        query.fields().include("containers");
        List<SessionBoard> sessionBoardList = mongoTemplate.find(query, SessionBoard.class);
        if (PropertyValidator.isValid(sessionBoardList)) {
            return sessionBoardList.get(0);
        }
        return null;
    }

    @Override
    public PiSystemRole findSystemRoleByTitle(String title) {
        Query query = new Query();
        // Prefix match. Characters in title are used as regex syntax, and only the first of
        // possibly several matches is returned.
        query.addCriteria(Criteria.where("title").regex("^" + title));
        List<PiSystemRole> piSystemRoleList = mongoTemplate.find(query, PiSystemRole.class);

        if (PropertyValidator.isValid(piSystemRoleList)) {
            return piSystemRoleList.get(0);
        }
        return null;
    }

    public void updateNoticationCount(String sessionBoardId, Integer count) {
        Query query = new Query();
        // An id that is not a valid ObjectId throws here, unlike updateSyncTimer, which skips such
        // ids.
        query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
        Update update = new Update();
        update.set("noticationCounter", count);
        this.getMongoTemplate().updateFirst(query, update, SessionBoard.class);
    }

    /**
     * Updates the Session document with this id, and a null count defaults to 5.
     */
    public void updateSyncTimer(String sessionBoardId, Integer count) throws Exception {
        if (ObjectId.isValid(sessionBoardId)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
            Update update = new Update();
            if (count == null) {
                count = 5;
            }
            update.set("syncTimer", count);
            this.getMongoTemplate().updateFirst(query, update, Session.class);
        }
    }

    @Override
    public void findActivityUpToDate(String sessionBoardId, Date date) {

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // The descending sort must come before $group so that $first picks the newest log per
        // item. Disk use is off, so the sort has to fit in the server's in-memory limit.
        DBObject sort = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));
        // latest log per item
        DBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append("doc", new BasicDBObject("$first", "$$ROOT")));
        DBObject match = new BasicDBObject("$match", new BasicDBObject("itemType", "Item").append("tenant", tenant)
                .append("sessionBoard.$id", new ObjectId(sessionBoardId)));

        DBCollection collection = this.mongoTemplate.getCollection("itemLog");
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
        List<DBObject> pipeline = Arrays.asList(match, sort, group);
        Cursor cursor = collection.aggregate(pipeline, ao);

        Set<String> logIds = new HashSet<>();
        while (cursor.hasNext()) {
            DBObject dbo = cursor.next();
            Map<String, Object> doc = (Map) dbo.get("doc");
            logIds.add(String.valueOf(doc.get("_id")));
        }
    }

    public List<DBObject> findItemLogForAddedInSession(String tenant, Date start, Date end, String property, Collection keys,
                                                               Class<?> clazz, boolean test) {

        DBCollection collection;
        collection = this.mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        BasicDBObject clauses = new BasicDBObject("detail.type", Item.Type.Feature.name())
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys))
                .append("eventType", new BasicDBObject("$in", new ArrayList<String>() {{
                    add(EnumActivityType.CREATED.getCode());
                    add(EnumActivityType.BULK.getCode());
                }}))
                .append("tenant", tenant);

        List<DBObject> pipeline = new ArrayList<>();

        DBObject match = new BasicDBObject("$match", clauses);

        // BULK events count as CREATED only when detail.updatedOn is within 999 ms of
        // detail.createdOn. For example, created at 10:00:00.000 and updated at 10:00:00.500 gives
        // a diff of 500, so the event counts as CREATED. issueTypeId falls back to '0' when the
        // log has no issue type.
        DBObject field = new BasicDBObject(
                "$addFields",
                BasicDBObject.parse("{ '_id': {'$toString': '$_id'}, '_date': {'$dateToString': {'format': '%Y-%m-%d', 'date': '$eventTime'}}, 'issueTypeId': {'$cond': {'if': '$detail.issueType', 'then': '$detail.issueType.id', 'else' : '0'}}, 'event_type': { '$cond' : { 'if' : { '$eq': [ '$eventType', 'CREATED' ] } , 'then' : '$eventType', 'else' : { '$cond' : { 'if' : { '$gt': [ {'$subtract': [ '$detail.updatedOn', '$detail.createdOn' ]} , 999 ] } , 'then' : '', 'else' : 'CREATED' } } } } }")
        );


        // Groups by "<YYYY-MM-DD>_<issueTypeId>". $addToSet keeps each item id once per day and
        // issue type.
        DBObject group1 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': {'$concat': ['$_date', '_','$issueTypeId']}, 'logs': {'$addToSet': '$itemId'}}")
        );

        // In test mode the logs are grouped per item and the gaps between consecutive logs are
        // summed, instead of only collecting item ids.
        if (!test) {
            pipeline.add(field);
            pipeline.add(match);
            pipeline.add(group1);
        } else {

            group1 = new BasicDBObject(
                    "$group",
                    BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}")
            );

            // diff subtracts lastLogDiff values, which the $addFields stage of this method does
            // not compute.
            DBObject project1 = new BasicDBObject(
                    "$project",
                    BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','issueTypeId':'$$value.data.issueTypeId','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}")
            );

            DBObject $unwind = new BasicDBObject("$unwind", "$row.results");

            DBObject project2 = new BasicDBObject(
                    "$project",
                    BasicDBObject.parse("{'_id': '$row.data.itemId', 'data': '$row.data', 'itemId': '$row.itemId', 'old_value': '$row.results.old_value', 'old_value_time': '$row.data._date', 'seconds': '$row.results.diff'}")
            );

            DBObject group2 = new BasicDBObject(
                    "$group",
                    BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time', '_','$data.issueTypeId']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}")
            );

            pipeline.add(field);
            pipeline.add(match);
            pipeline.add(group1);
            pipeline.add(project1);
            pipeline.add($unwind);
            pipeline.add(project2);
            pipeline.add(group2);
        }

        Cursor cursor = collection.aggregate(pipeline, ao);
        List<DBObject> dbos = new ArrayList<>();
        while (cursor.hasNext()) {
            dbos.add(cursor.next());
        }
        cursor.close();
        return dbos;
    }

    public List<DBObject> findItemLog(String tenant, Date start, Date end, String change, String property, Collection keys,
                                          Class<?> clazz, Integer test) {

        DBCollection collection;
        collection = this.mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        // change becomes part of the field path, so only logs that record an action under that key
        // match.
        BasicDBObject clauses = new BasicDBObject("actions." + change, BasicDBObject.parse("{'$exists' : true}"))
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys));
        // The eventTime range applies only when both bounds are given, and both ends are
        // inclusive.
        if (start != null && end != null) {
            BasicDBList and = new BasicDBList();
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$gte", start)));
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$lte", end)));
            clauses.append("$and", and);
        }
        DBObject match = new BasicDBObject("$match", clauses);

        // lastLogDiff is eventTime as epoch milliseconds. Later differences are therefore in
        // milliseconds, even where the output field is named "seconds". For logs at 10:00:00 and
        // 10:05:00 the diff is 300000.
        DBObject field = new BasicDBObject(
                "$addFields",
                BasicDBObject.parse("{'_id':{'$toString':'$_id'},'_date':{'$dateToString':{'format':'%Y-%m-%d','date':'$eventTime'}},'lastLogDiff':{'$toLong':'$eventTime'}}")
        );

        DBObject group1 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}")
        );

        // Walks each item's logs in pairs, recording the previous log's status and date next to
        // the gap to the current log. No $sort comes before group1, so "previous" follows the
        // order in which documents reach that stage. The first step has no previous log, so its
        // diff is null and $sum later counts it as 0.
        DBObject project1 = new BasicDBObject(
                "$project",
                BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}")
        );

        DBObject $unwind = new BasicDBObject("$unwind", "$row.results");

        DBObject project2 = new BasicDBObject(
                "$project",
                BasicDBObject.parse("{'_id':'$row.data.itemId','data':'$row.data','itemId':'$row.itemId','old_value':'$row.results.old_value','old_value_time':'$row.results.old_value_time','seconds':'$row.results.diff'}")
        );

        // Groups by "<date the previous status was recorded>_<its category>". The total is the
        // milliseconds spent in that category, and the item ids are deduplicated.
        DBObject group2 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time','_', '$old_value.category']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}")
        );

        // ItemLog documents may hold their changes as a JSON string in "changes" rather than an
        // "actions" object. This server-side JavaScript $function parses that string whenever
        // "actions" is absent. Because it is added to the $addFields stage, which runs before
        // $match, the match on actions.<change> also sees the parsed value.
        if (ItemLog.class.equals(clazz)) {
            BasicDBObject $fn = new BasicDBObject("$function",
                    new BasicDBObject("args", Arrays.asList(new String[]{"$changes"}))
                            .append("lang", "js")
                            .append("body", "function(jsonString) { return JSON.parse(jsonString) }"));

            // addfield is the map held inside field, so appending to it changes the stage that is
            // already built.
            BasicDBObject addfield = ((BasicDBObject) field.get("$addFields"));
            addfield.append("actions", new BasicDBObject("$cond",
                    new BasicDBObject("if", "$actions")
                            .append("then", "$actions")
                            .append("else", $fn)));
        }

        List<DBObject> pipeline = new ArrayList<>();
        pipeline.add(field);
        pipeline.add(match);
        // test selects how far the pipeline runs: 0 gives only $addFields and $match, and 5 or
        // more gives every stage. A null test fails on unboxing.
        if (test > 0) {
            pipeline.add(group1);
        }
        if (test > 1) {
            pipeline.add(project1);
        }
        if (test > 2) {
            pipeline.add($unwind);
        }
        if (test > 3) {
            pipeline.add(project2);
        }
        if (test > 4) {
            pipeline.add(group2);
        }

        Cursor cursor = collection.aggregate(pipeline, ao);
        List<DBObject> dbos = new ArrayList<>();
        while (cursor.hasNext()) {
            dbos.add(cursor.next());
        }
        cursor.close();
        LOGGER.debug(pipeline.toString());
        return dbos;
    }

    @Override
    public void setBulkArchiveUserStoriesByParents(List parents, SessionBoard board, boolean archive) {

        // Runs on a new thread, so the caller returns at once and never sees exceptions from this
        // work. Every element of parents must be an Item with a valid hex id.
        Thread t = new Thread(() -> {
            ArrayList<ObjectId> parentIds = new ArrayList<>();
            for (Object parent : parents) {
                parentIds.add(new ObjectId(((Item) parent).getId()));
            }
            Query query = new Query();

            query.addCriteria(Criteria.where("parent.$id").in(parentIds));
            // size() runs a count. The documents are read before updateMulti, so the delete logs
            // use the values as they were before archiving.
            DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
            if (dbCursorPrefix != null && dbCursorPrefix.size() > 0) {
                List<DBObject> usList = dbCursorPrefix.toArray();
                Update update = new Update();
                update.set("archive", archive);
                this.mongoTemplate.updateMulti(query, update, Item.class);
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                for (DBObject us : usList) {
                    HashMap<String, Object> itm = new HashMap<>();
                    itm.put("id", String.valueOf(us.get("_id")));
                    itm.put("title", us.get("title"));
                    itm.put("jiraKey", us.get("jiraKey"));
                    itm.put("tfsId", us.get("tfsId"));
                    itm.put("kendisKey", us.get("kendisKey"));
                    removedItems.put((String) itm.get("id"), itm);
                }
                KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                // Logs are saved and boards synced only when createLogsForDelete produced log
                // maps.
                if (logMaps.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                }
            }
        });
        t.start();
    }

    @Override
    public void updateAlmErrorFlagBulk(List itemIds, boolean almErrorFlag) {

        Query query = new Query();
        query.addCriteria(Criteria.where("id").in(itemIds));
        Update update = new Update();
        update.set("errorInAlmSync", almErrorFlag);
        this.mongoTemplate.updateMulti(query, update, Item.class);
    }

    public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user, Query query) {
        List<Object> workSpaceIds = new ArrayList<>();
        List<WorkSpace> workspaces;
        // By default only workspaces that are not modules and have rowStatus 0 are used. A
        // caller's query is changed to project only _id.
        if (query == null) {
            query = new Query();
            query.addCriteria(new Criteria().andOperator(
                    new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)),
                    Criteria.where("rowStatus").is(0)
            ));
        }
        query.fields().include("_id");
        workspaces = this.mongoTemplate.find(query, WorkSpace.class);
        for (WorkSpace workspace : workspaces) {
            workSpaceIds.add(new ObjectId(workspace.getId()));
        }
        Query query2 = new Query();
        // A role matches when it belongs to the user directly or to one of the user's groups. With
        // no workspaces, $in is empty and nothing is returned.
        Criteria crt = new Criteria().andOperator(
                new Criteria().orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())), Criteria.where("group").in(user.getGroups())),
                Criteria.where("workSpace.$id").in(workSpaceIds)
        );
        query2.addCriteria(crt);
        return this.mongoTemplate.find(query2, WorkSpaceAccessRole.class);
    }

    /**
     * Retrieves the list of workspace access roles associated with the specified user.
     *
     * @param user the user for whom to retrieve the access roles
     * @return a list of WorkSpaceAccessRole objects representing the access roles
     */
    @Override
    public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user) {
        return findWorkspaceAccessRoles(user, null);
    }

    public List<BacklogItemVO> findBacklogItemsAlmIds(Collection ids, Collection<String> keys, String artId, String almId,
            boolean idsOnly, String tenant) throws Exception {
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        if (PropertyValidator.isValid(almId)) {
            query.addCriteria(Criteria.where("almAccountId").is(almId));
        }

        // A null collection adds no id filter, while an empty one matches nothing.
        if (ids != null) {
            query.addCriteria(Criteria.where("_id").in(ids));
        }
        if (keys != null) {
            // A key matches either the ALM item id or the ALM key.
            query.addCriteria(new Criteria().orOperator(Criteria.where("almItemId").in(keys),
                    Criteria.where("almKey").in(keys)));
        }
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        query.fields().include("kendisKey");
        // Relation maps are loaded only when the caller needs more than the id mapping.
        if (!idsOnly) {
            query.fields().include("artRelationMap");
            query.fields().include("parentRelationMap");
            query.fields().include("childRelationMap");
        }
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    private List<BacklogItemVO> findBacklogItemIds(Query query, Collection<String> keys, String tenant) {
        // A passed query is changed in place.
        if (query == null) {
            query = new Query();
        }
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");

        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    public void savePartialSyncFlag(String artId, String step, String value) {
        Update update = new Update();
        // A null step clears the flag. Otherwise step, action and the current time as text are
        // stored together.
        if (step == null) {
            update.set("syncFlag", null);
        } else {
            update.set("syncFlag", new HashMap<String, String>() {
                {
                    put("step", step);
                    put("action", value);
                    put("time", String.valueOf(new Date()));
                }
            });
        }
        // new ObjectId throws on a string that is not a valid ObjectId. Nothing here catches it.
        Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(artId)));
        mongoTemplate.updateFirst(query, update, WorkSpace.class);
    }

    public void pushResyncUpdates(String progressType, String syncId, Map data, boolean hasPendingPush) {
        try {
            String requestId = null;
            // "abc#r1" gives syncId "abc" and requestId "r1", and any further segments are
            // ignored. A trailing "#" with nothing after it leaves one element, so index 1 throws
            // and the exception is only logged.
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            String cid = null;
            JSONObject pushJson = new JSONObject();
            JSONObject metaMap = new JSONObject();
            metaMap.put("syncId", syncId);
            metaMap.put("event", progressType);
            pushJson.put("type", "Resync");
            pushJson.put("push", "Self");
            pushJson.put("data", data);
            metaMap.put("releaseTrainId", data.get("releaseTrainId"));
            metaMap.put("isJira", data.get("isJira"));
            cid = (String) data.get("cid");

            pushJson.put("metaMap", metaMap.toString());
            // With a request id, the payload is not pushed. It is stored under a random key, and a
            // PushResponse record points to it.
            if (!PropertyValidator.isValid(requestId)) {
                if (cid == null) {
                    PushSender.sendMsg(pushJson.toString());
                } else {
                    PushSender.sendMsg(cid, pushJson.toString());
                }
            } else {
                PushResponse pr = new PushResponse();
                pr.setRequestId(requestId);
                // The record is marked completed only when no further push is pending for this
                // request.
                pr.setResponseCompleted(!hasPendingPush);
                pr.setFileReferenceKey(UUID.randomUUID().toString());
                // The content is stored first. If that throws, the PushResponse is never saved, so
                // a saved record only ever refers to stored content.
                MongoSyncUtils.storeData(pr.getFileReferenceKey(), pushJson.toString(), mongoConfig);
                pr.setContentType("JSON");
                pushResponseRepository.save(pr);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception from this method.
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    public void unlinkBacklogItemFromCollection(Collection<ObjectId> oids, String filterId, String artRelationId,
            String almId, String tenant) {
        try {
            Query query = new Query();

            // Items that are not in the list of IDs (and belong to the filter, if one is given)
            // lose their link to the given ART relation.
            query.addCriteria(Criteria.where("_id").nin(oids));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            if (PropertyValidator.isValid(almId)) {
                query.addCriteria(Criteria.where("almAccountId").is(almId));
            }
            if (PropertyValidator.isValid(filterId)) {
                query.addCriteria(Criteria.where("filterIds").in(filterId));
            }

            // The unset has to run before the delete below, because the delete only matches items
            // whose artRelationMap became empty here. Items that still link to another ART keep
            // existing.
            Update update = new Update().unset("artRelationMap." + artRelationId);
            mongoTemplate.updateMulti(query, update, KendisUtils.dbName(BacklogItem.class));

            // "Empty" covers a missing field, null, an empty string and an empty embedded
            // document.
            Criteria empty = new Criteria().orOperator(Criteria.where("artRelationMap").exists(false),
                    Criteria.where("artRelationMap").is(null), Criteria.where("artRelationMap").is(""),
                    Criteria.where("artRelationMap").is(new Document()));

            query = new Query();
            // The same items that are left without any ART relation are deleted.
            query.addCriteria(Criteria.where("_id").nin(oids));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            if (PropertyValidator.isValid(almId)) {
                query.addCriteria(Criteria.where("almAccountId").is(almId));
            }
            if (PropertyValidator.isValid(filterId)) {
                query.addCriteria(Criteria.where("filterIds").in(filterId));
            }
            query.addCriteria(empty);

            // The count comes from a separate query, so the logged number can differ from what
            // remove deletes if data changes in between.
            long deleteCount = mongoTemplate.count(query, BacklogItem.class);
            LOGGER.info(
                    "unlinkBacklogItemFromCollection: deleting {} BacklogItems with empty artRelationMap (filterId={}, artRelationId={}, tenant={})",
                    deleteCount, filterId, artRelationId, tenant);
            mongoTemplate.remove(query, BacklogItem.class);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    public void savePartialBacklog(BacklogItem backlogItem) {
        List<Pair<Query, Update>> queries = new ArrayList<>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

        // The id must be a valid ObjectId string or the constructor throws before anything is
        // written.
        Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(backlogItem.getId())));
        Update update = new Update();
        queries.add(Pair.of(query, update));
        update.set("almItemId", backlogItem.getAlmItemId());
        update.set("almKey", backlogItem.getAlmKey());
        update.set("url", backlogItem.getUrl());
        update.set("almAccountId", backlogItem.getAlmAccountId());
        String compositeAlmId = backlogItem.genCompositeAlmId();
        // Left unset when null, so a stored compositeAlmId is not overwritten.
        if (compositeAlmId != null) {
            update.set("compositeAlmId", compositeAlmId);
        }
        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    public void savePartialRisks(String type, Integer saveCount, Integer total, Collection<String> keys,
            List<Risk> existing, ResyncParamsVO syncUtils, AlmAccount almAccount) throws Exception {
        Collection<String> artIds = new ArrayList<>();
        artIds = new ArrayList<>();
        if (syncUtils.riskRegeisterId != null) {
            artIds.add(syncUtils.riskRegeisterId);
        }
        HashMap<String, Object> push = syncUtils.pushData(keys, artIds);
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        // A null saveCount means only the in-memory sync maps are reconciled. No update, insert or
        // push happens (see 342).
        if (saveCount != null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, Risk.class);
        }
        Collection<Risk> savedList = new ArrayList<>();
        // When no stored risks are passed in, they are loaded by the given Jira keys and the board
        // id.
        if (existing == null) {
            existing = riskRepository.findByJiraAttributes_JiraKeyInAndRiskRegisterId(keys,
                    syncUtils.getBoardId());
        }

        Map<String, Risk> existingRisksMap = new HashMap<>();

        // In read-only mode with a filter, all risks of that filter are preloaded by Jira id.
        // Matched risks are removed at 327, and the rest are reported as deletions at 375.
        if (syncUtils.isReadOnly && PropertyValidator.isValid(syncUtils.filter)
                && PropertyValidator.isValid(syncUtils.filter.getId())) {
            List<Risk> filterRisks = riskRepository.findByJiraAttributes_FilterIdAndRiskRegisterId(
                    syncUtils.filter.getId(), syncUtils.riskRegeisterId);
            if (PropertyValidator.isValid(filterRisks)) {
                for (Risk risk : filterRisks) {
                    if (PropertyValidator.isValid(risk.getJiraAttributes())
                            && PropertyValidator.isValid(risk.getJiraAttributes().getJiraId())) {
                        existingRisksMap.put(risk.getJiraAttributes().getJiraId(), risk);
                    }
                }
            }
        }

        Map<String, String> relation = syncUtils.backlogParentId.get(syncUtils.riskRegeisterId);
        Map<String, String> oldLinks = syncUtils.backlogOldParent.get(syncUtils.riskRegeisterId);
        for (Risk old : existing) {
            String jiraId = old.getJiraAttributes().getJiraId();
            Risk risk = syncUtils.getRisk(jiraId);
            if (risk != null) {
                String id = old.getId();
                Update update = null;
                if (queries != null) {
                    Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
                    update = new Update();
                    queries.add(Pair.of(query, update));
                    // Only non-null values overwrite, so a field missing from the ALM keeps its
                    // stored value. The error flags are always cleared and jiraAttributes always
                    // replaced.
                    if (risk.getRiskTitle() != null) {
                        update.set("riskTitle", risk.getRiskTitle());
                    }
                    if (risk.getRiskDesc() != null) {
                        update.set("riskDesc", risk.getRiskDesc());
                    }
                    if (risk.getMitigationActions() != null) {
                        update.set("mitigationActions", risk.getMitigationActions());
                    }
                    if (risk.getRaisedDate() != null) {
                        update.set("raisedDate", risk.getRaisedDate());
                    }
                    if (risk.getResolutionDate() != null) {
                        update.set("resolutionDate", risk.getResolutionDate());
                    }
                    if (risk.getStatus() != null) {
                        update.set("status", risk.getStatus());
                    }
                    update.set("errorInAlmSync", false);
                    update.set("almErrorMessage", null);
                    update.set("jiraAttributes", risk.getJiraAttributes());
                }

                // The map is filled in both directions: Jira id to stored id and back, Jira key to
                // stored id, and stored id + "_key" to Jira key. Example: id "X", key "R-7" gives
                // "R-7"→"X" and "X_key"→"R-7".
                syncUtils.backlogAlmIds.put(jiraId, id);
                syncUtils.backlogAlmIds.put(id, jiraId);
                syncUtils.backlogAlmIds.put(old.getJiraAttributes().getJiraKey(), id);
                syncUtils.backlogAlmIds.put(id + "_key", old.getJiraAttributes().getJiraKey());
                // The remove uses the risk's previous id, so it must run before setId at 324. The
                // risk is then re-keyed under the stored id and marked not new, which keeps it out
                // of the insert list built later.
                syncUtils.risks.remove(risk.getId());
                syncUtils.risks.put(id, risk);
                risk.setId(id);
                risk.setIsNew(false);

                if (syncUtils.isReadOnly && existingRisksMap.containsKey(jiraId)) {
                    existingRisksMap.remove(jiraId);
                }

                if (!syncUtils.isReadOnly && old.getLinkedItemsById() != null) {
                    Set<String> itemJiraIds = old.getLinkedItemsById().keySet();
                    if (oldLinks != null) {
                        for (String itemJiraId : itemJiraIds) {
                            // Each linked item's Jira id maps to this risk's Jira id. Nothing is
                            // recorded when the register has no old-link map.
                            oldLinks.put(itemJiraId, jiraId);
                        }
                    }
                }
            }
        }

        if (saveCount == null) {
            return;
        }

        // Read-only mode writes nothing to the database. It only records what would be added or
        // deleted.
        if (!syncUtils.isReadOnly) {
            if (bulkOps != null && queries != null && queries.size() > 0) {
                bulkOps.updateMulti(queries);
                bulkOps.execute();
                syncUtils.risks.values();
            }
            Set<String> ids = syncUtils.risks.keySet();
            for (String id : ids) {
                Risk risk = syncUtils.risks.get(id);
                // A null isNew counts as new, so only items explicitly marked false are skipped.
                if (!Boolean.FALSE.equals(risk.getIsNew())) {
                    savedList.add(risk);
                }
            }
            if (savedList.size() > 0) {
                riskRepository.save(savedList);
            }
        } else {
            // In read-only mode new risks are only recorded as added.
            Set<String> ids = syncUtils.risks.keySet();
            for (String id : ids) {
                Risk risk = syncUtils.risks.get(id);
                if (!Boolean.FALSE.equals(risk.getIsNew())) {
                    if (syncUtils.checkedForADD != null) {
                        syncUtils.checkedForADD.put(risk.getJiraAttributes().getJiraId(),
                                risk.toSimpleObject());
                    }
                }
            }

            if (!existingRisksMap.isEmpty()) {
                for (Risk risk : existingRisksMap.values()) {
                    if (syncUtils.checkedForDEL != null) {
                        syncUtils.checkedForDEL.put(risk.getJiraAttributes().getJiraId(),
                                risk.toSimpleObject());
                    }
                }
            }
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "risks");

        push.put("item_count_total", total);
        push.put("item_count_saved", saveCount);
        push.put("item_link_type", type);
        if (syncUtils.syncId != null) {
            // Progress pushes always report more to come, so a stored response stays incomplete.
            pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
        }
    }

    public void savePartialBacklog(Integer direction, Collection<String> artIds, Integer levelIndex, String type,
            Integer saveCount, Integer total, List<BacklogItemVO> backlogVOs, Collection<String> keys,
            ResyncParamsVO syncUtils, AlmAccount almAccount) throws Exception {
        // With artIds given, each item is processed for its own ARTs (artIds or artRelationMap
        // keys). Without them, the single releaseTrainId, or no ART at all, applies to every item.
        boolean multiple = true;
        if (artIds == null) {
            artIds = new ArrayList<>();
            if (syncUtils.releaseTrainId != null) {
                artIds.add(syncUtils.releaseTrainId);
            }
            multiple = false;
        }
        final Collection<String> baseArtIds = artIds;
        HashMap<String, Object> push = syncUtils.pushData(keys, artIds);
        Collection<BacklogItem> savedList = null;
        if (backlogVOs == null) {
            // Relation maps are loaded (idsOnly false) because the loop below reads them.
            // almAccount must be non-null on this path.
            backlogVOs = findBacklogItemsAlmIds(null, keys, null, almAccount.getId(), false, almAccount.getTenant());
        }
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        if (saveCount != null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        }

        for (BacklogItemVO item : backlogVOs) {
            BacklogItem bItem = syncUtils.getBacklogItem(item.getAlmItemId());
            if (bItem != null) {
                String id = item.getId();
                Update update = null;
                if (queries != null) {
                    Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
                    update = new Update();
                    queries.add(Pair.of(query, update));
                    // Title and story points are set even when null. Old ALM sync errors are
                    // cleared on every successful match.
                    update.set("title", bItem.getTitle());
                    update.set("storyPoints", bItem.getStoryPoints());
                    update.set("fields.AlmSyncError", null);
                    update.set("fields.AlmErrorMessage", null);

                    if (bItem.getFields() != null) {
                        if (bItem.getFields().get("DueDate") != null) {
                            update.set("fields.DueDate", bItem.getFields().get("DueDate"));
                        }
                        if (bItem.getFields().get("StartDate") != null) {
                            update.set("fields.StartDate", bItem.getFields().get("StartDate"));
                        }
                        if (bItem.getFields().get("EndDate") != null) {
                            update.set("fields.EndDate", bItem.getFields().get("EndDate"));
                        }
                    }
                    if (bItem.getAlmFields() != null && syncUtils.fields != null) {
                        for (JiraField jiraField : syncUtils.fields) {
                            // Every configured field is written, and a value absent from the item
                            // is stored as null.
                            update.set("almFields." + jiraField.getJiraId(),
                                    bItem.getAlmFields().get(jiraField.getJiraId()));
                        }
                    }
                }

                Map<String, BaseItemLink> arts = item.getArtRelationMap();
                artIds = baseArtIds;
                if (multiple && arts != null) {
                    if (item.artIds != null) {
                        // artIds is reset to the caller's list for each item, so an item with no
                        // artRelationMap uses that list.
                        artIds = item.artIds;
                    } else {
                        artIds = arts.keySet();
                    }
                }
                for (String artId : artIds) {
                    List<BaseItemLink> oldPrnt = null;
                    List<BaseItemLink> oldChld = null;
                    if (item.getParentRelationMap() != null) {
                        oldPrnt = (List) item.getParentRelationMap().get(artId);
                    }
                    if (item.getChildRelationMap() != null) {
                        oldChld = (List) item.getChildRelationMap().get(artId);
                    }
                    if (update != null) {
                        if (bItem.getArtRelationMap() != null && bItem.getArtRelationMap().get(artId) != null) {
                            update.set("artRelationMap." + artId, bItem.getArtRelationMap().get(artId));
                        }
                        // A non-webhook sync empties the relations of each ART so the sync can
                        // rebuild them. A webhook keeps the stored ones and writes an empty list
                        // only where none exist.
                        if (!syncUtils.isWebhook) {
                            update.set("parentRelationMap." + artId, new ArrayList<>());
                            update.set("childRelationMap." + artId, new ArrayList<>());
                        } else {
                            if (oldPrnt == null) {
                                update.set("parentRelationMap." + artId, new ArrayList<>());
                            } else {
                                update.set("parentRelationMap." + artId, oldPrnt);
                            }
                            if (oldChld == null) {
                                update.set("childRelationMap." + artId, new ArrayList<>());
                            } else {
                                update.set("childRelationMap." + artId, oldChld);
                            }
                        }
                    }

                    if (oldPrnt != null) {
                        for (BaseItemLink map : oldPrnt) {
                            // backlogOldParent must hold a map for every ART that has old
                            // relations, or this throws. Each old parent is recorded as this
                            // item's id mapped to the parent id.
                            syncUtils.backlogOldParent.get(artId).put(id, String.valueOf(map.getBacklogItemId()));
                        }
                    }
                    if (oldChld != null) {
                        for (BaseItemLink map : oldChld) {
                            String kendisId = String.valueOf(map.getBacklogItemId());
                            // The inverse case: a child's id is mapped to this item's id, so both
                            // directions land in the same map.
                            syncUtils.backlogOldParent.get(artId).put(kendisId, id);
                            if (direction != null && direction < 0) {
                                if (!PropertyValidator.isValid(syncUtils.filter)
                                        || !PropertyValidator.isValid(syncUtils.filter.getId())) {
                                    // Only for upward traversal without a filter. Example: child
                                    // "c1" gives the key "c1_parent_up" mapped to this item's id.
                                    syncUtils.backlogParentId.get(artId).put(kendisId + "_parent_up", id);
                                }
                            }
                        }
                    }
                }
                // The same two-way lookup as for risks, keyed by ALM item id and ALM key.
                syncUtils.backlogAlmIds.put(bItem.getAlmItemId(), id);
                syncUtils.backlogAlmIds.put(bItem.getAlmKey(), id);
                syncUtils.backlogAlmIds.put(id, bItem.getAlmItemId());
                syncUtils.backlogAlmIds.put(id + "_key", bItem.getAlmKey());
                // The remove must run before setId at 515, since it uses the item's previous id.
                // Marking the item not new keeps it out of savedList, so only unmatched items are
                // inserted.
                syncUtils.backlog.remove(bItem.getId());
                syncUtils.backlog.put(id, bItem);
                bItem.setId(id);
                bItem.setIsNew(false);
            }
        }

        if (saveCount == null) {
            return;
        }

        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
            savedList = syncUtils.backlog.values();
        }
        savedList = new ArrayList<>();
        Set<String> ids = syncUtils.backlog.keySet();
        for (String id : ids) {
            BacklogItem bItem = syncUtils.backlog.get(id);
            if (!Boolean.FALSE.equals(bItem.getIsNew())) {
                savedList.add(bItem);
            }
        }
        if (savedList.size() > 0) {
            backlogItemRepository.save(savedList);
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "items");

        push.put("item_count_total", total);
        push.put("item_count_saved", saveCount);
        push.put("item_level", levelIndex);
        // levelIndex is sent both as number and as text. A null levelIndex becomes the text
        // "null".
        push.put("item_level_value", levelIndex + "");
        push.put("item_link_type", type);
        if (syncUtils.syncId != null) {
            pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
        }
    }

    /**
     * Bulk updates backlog items.
     * 
     * @param itemsToBeSaved the list of backlog items to be saved
     */
    public void bulkUpdateBacklogItems(List<BacklogItem> itemsToBeSaved) {

        if (!PropertyValidator.isValid(itemsToBeSaved)) {
            return;
        }

        List<Pair<Query, Update>> upsertQueries = new ArrayList<>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

        try {

            itemsToBeSaved.forEach(backlogItem -> {
                String compositeAlmId = backlogItem.genCompositeAlmId();
                Query query;
                // compositeAlmId takes precedence over the id. Items with neither a compositeAlmId
                // nor a valid ObjectId id are skipped; the return leaves only this lambda call.
                if (compositeAlmId != null) {
                    query = new Query().addCriteria(Criteria.where("compositeAlmId").is(compositeAlmId));
                } else if (backlogItem.getId() != null && ObjectId.isValid(backlogItem.getId())) {
                    query = new Query().addCriteria(Criteria.where("id").is(new ObjectId(backlogItem.getId())));
                } else {
                    return;
                }
                Update update = getUpdateForBacklogItem(backlogItem);

                upsertQueries.add(Pair.of(query, update));
            });

            if (bulkOps != null && upsertQueries.size() > 0) {
                // Upsert inserts a new document when no match exists. The order of the unordered
                // operations is not guaranteed, and one failure does not stop the others.
                bulkOps.upsert(upsertQueries);
                bulkOps.execute();
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Writes only dependencyLinkIds for each item, as one unordered bulk upsert. Upsert means an
     * id with no stored document creates a new document holding just that field. A null or invalid
     * list is a no-op.
     */
    public void bulkUpdateBacklogItemsLinkIds (List<BacklogItem> itemsToUpdate){
      if(!PropertyValidator.isValid(itemsToUpdate)){
        return;
      }

      try{
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        List<Pair<Query, Update>> updateQueries = new ArrayList<>();
        itemsToUpdate.forEach(backlogItem -> {
          String id = backlogItem.getId();
          // An id that is not a 24-hex ObjectId throws here, before anything executes, so the
          // whole batch is dropped by the catch below.
          Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
          Update update = new Update().set("dependencyLinkIds", backlogItem.getDependencyLinkIds());
          updateQueries.add(Pair.of(query,update));
        });
        if(updateQueries.size() > 0){
            // Unordered mode lets the server continue past a failing operation, so one bad
            // document does not stop the rest of the batch.
            bulkOps.upsert(updateQueries);
            bulkOps.execute();
        }
      } catch (Exception ex){
        // Failures are only logged; the caller gets no signal that the links were not written.
        LOGGER.error(StringUtils.getTraceString(ex));
      }
    }

    /**
     * Builds a full replacement-style update. Each null property is unset, so the stored document
     * ends up matching the item. The id is written only when the upsert inserts.
     */
    private Update getUpdateForBacklogItem(BacklogItem backlogItem){
        Update update = new Update();
        update.setOnInsert("id", backlogItem.getId());
        if (backlogItem.getTitle() != null){ update.set("title",backlogItem.getTitle());}else{ update.unset("title");}
        if (backlogItem.getType() != null){ update.set("type",backlogItem.getType());}else{ update.unset("type");}
        if (backlogItem.getFieldsTemplate() != null){ update.set("fieldsTemplate", backlogItem.getFieldsTemplate());}else{ update.unset("fieldsTemplate");}
        if (backlogItem.getDescription() != null){ update.set("description", backlogItem.getDescription());}else{ update.unset("description");}
        if (backlogItem.getStatus() != null){ update.set("status", backlogItem.getStatus());}else{ update.unset("status");}
        if (backlogItem.getBaseItemLinks() != null){ update.set("baseItemLinks", backlogItem.getBaseItemLinks());}else{ update.unset("baseItemLinks");}
        if (backlogItem.getSequence() != null){ update.set("sequence", backlogItem.getSequence());}else{ update.unset("sequence");}
        if (backlogItem.getKey() != null){ update.set("key", backlogItem.getKey());}else{ update.unset("key");}
        if (backlogItem.getBvPlan() != null){ update.set("bvPlan", backlogItem.getBvPlan());}else{ update.unset("bvPlan");}
        if (backlogItem.getBvActual() != null){ update.set("bvActual", backlogItem.getBvActual());}else{ update.unset("bvActual");}
        if (backlogItem.getStarred() != null){ update.set("starred", backlogItem.getStarred());}else{ update.unset("starred");}
        if (backlogItem.getIsDefaultGroup() != null){ update.set("isDefaultGroup", backlogItem.getIsDefaultGroup());}else{ update.unset("isDefaultGroup");}
        if (backlogItem.getNotifyWatchers() != null){ update.set("notifyWatchers", backlogItem.getNotifyWatchers());}else{ update.unset("notifyWatchers");}
        if (backlogItem.getItemType() != null){ update.set("itemType", backlogItem.getItemType());}else{ update.unset("itemType");}
        if (backlogItem.getParent() != null){ update.set("parent", backlogItem.getParent());}else{ update.unset("parent");}
        if (backlogItem.getLinkedCardWeights() != null){ update.set("linkedCardWeights", backlogItem.getLinkedCardWeights());}else{ update.unset("linkedCardWeights");}
        if (backlogItem.getCompletionCriteria() != null){ update.set("completionCriteria", backlogItem.getCompletionCriteria());}else{ update.unset("completionCriteria");}
        if (backlogItem.getImageIcon() != null){ update.set("imageIcon", backlogItem.getImageIcon());}else{ update.unset("imageIcon");}
        if (backlogItem.getHeaderColor() != null){
            update.set("headerColor", backlogItem.getHeaderColor());
        }else{
            update.unset("headerColor");
        }
        if (backlogItem.getFetchedBy() != null){ update.set("fetchedBy", backlogItem.getFetchedBy());}else{ update.unset("fetchedBy");}
        // fields and almFields are merged key by key through dotted paths. Stored keys the item
        // lacks are kept, and an empty map leaves the stored map untouched. A key containing a dot
        // would become a nested path.
        if (PropertyValidator.isValid(backlogItem.getFields())){
            backlogItem.getFields().forEach((k,v) -> update.set("fields."+k, v));
        }
        if (PropertyValidator.isValid(backlogItem.getAlmFields())){
            backlogItem.getAlmFields().forEach((k,v) -> update.set("almFields."+k, v));
        }
        if (backlogItem.getAlmAccountId() != null){
            update.set("almAccountId", backlogItem.getAlmAccountId());
        } else {
            update.unset("almAccountId");
        }
        if (backlogItem.getAlmItemId() != null){
            update.set("almItemId", backlogItem.getAlmItemId());
        } else {
            update.unset("almItemId");
        }
        if (backlogItem.getUrl() != null){
            update.set("url", backlogItem.getUrl());
        } else {
            update.unset("url");
        }
        if (backlogItem.getAlmType() != null){
            update.set("almType", backlogItem.getAlmType());
        } else {
            update.unset("almType");
        }
        if (backlogItem.getAlmKey() != null){
            update.set("almKey", backlogItem.getAlmKey());
        } else {
            update.unset("almKey");
        }
        String compositeAlmId = backlogItem.genCompositeAlmId();
        // Unlike the other properties, a null composite id leaves the stored value in place.
        if (compositeAlmId != null){ update.set("compositeAlmId", compositeAlmId);}
        if (backlogItem.getFilterIds() != null){ update.set("filterIds", backlogItem.getFilterIds());}else{ update.unset("filterIds");}
        if (backlogItem.getKendisKey() != null){
            update.set("kendisKey", backlogItem.getKendisKey());
        } else {
            update.unset("kendisKey");
        }
        if (backlogItem.getStoryPoints() != null){
            update.set("storyPoints", backlogItem.getStoryPoints());
        } else {
            update.unset("storyPoints");
        }
        if (backlogItem.getBacklogLevel() != null){
            update.set("backlogLevel", backlogItem.getBacklogLevel());
        } else {
            update.unset("backlogLevel");
        }
        if (backlogItem.getOtherRequirements() != null){
            update.set("otherRequirements", backlogItem.getOtherRequirements());
        } else {
            update.unset("otherRequirements");
        }
        if (backlogItem.getDirty() != null){
            update.set("dirty", backlogItem.getDirty());
        } else {
            update.unset("dirty");
        }
        if (backlogItem.getArtRelationMap() != null){
            update.set("artRelationMap", backlogItem.getArtRelationMap());
        } else {
            update.unset("artRelationMap");
        }
        if (backlogItem.getParentRelationMap() != null){
            update.set("parentRelationMap", backlogItem.getParentRelationMap());
        } else {
            update.unset("parentRelationMap");
        }
        if (backlogItem.getChildRelationMap() != null){
            update.set("childRelationMap", backlogItem.getChildRelationMap());
        } else {
            update.unset("childRelationMap");
        }
        if (backlogItem.getBoardRelations() != null) {
            update.set("boardRelations", backlogItem.getBoardRelations());
        } else {
            update.unset("boardRelations");
        }
        if (backlogItem.getBatchRelations() != null) {
            update.set("batchRelations", backlogItem.getBatchRelations());
        } else {
            update.unset("batchRelations");
        }
        if (backlogItem.getObjectiveRelations() != null) {
            update.set("objectiveRelations", backlogItem.getObjectiveRelations());
        } else {
            update.unset("objectiveRelations");
        }
        if (backlogItem.getKeyResultRelations() != null) {
            update.set("keyResultRelations", backlogItem.getKeyResultRelations());
        } else {
            update.unset("keyResultRelations");
        }
        if (backlogItem.getTeamContainerRelations() != null) {
            update.set("teamContainerRelations", backlogItem.getTeamContainerRelations());
        } else {
            update.unset("teamContainerRelations");
        }
        if (backlogItem.getSolutionRelations() != null) {
            update.set("solutionRelations", backlogItem.getSolutionRelations());
        } else {
            update.unset("solutionRelations");
        }
        if (backlogItem.getItemRelations() != null) {
            update.set("itemRelations", backlogItem.getItemRelations());
        } else {
            update.unset("itemRelations");
        }
        if (backlogItem.getAlmErrors() != null) {
            update.set("almErrors", backlogItem.getAlmErrors());
        } else {
            update.unset("almErrors");
        }
        if (backlogItem.getShowError() != null) {
            update.set("showError", backlogItem.getShowError());
        } else {
            update.unset("showError");
        }
        if (backlogItem.getRelations() != null) {
            update.set("relations", backlogItem.getRelations());
        } else {
            update.unset("relations");
        }
        return update;
    }

    /**
     * Rebuilds parentRelationMap and childRelationMap for one release train. It starts from the
     * synced child-to-parent pairs and adds kept or out-of-scope Kendis-side links. Errors are
     * logged, not thrown.
     */
    public void savePartialParentChildInBacklog(ResyncParamsVO syncUtils, String tenant) {
        try {

        Map<String, String> relations = syncUtils.backlogParentId.get(syncUtils.releaseTrainId); // child id : parent id
        Map<String, String> oldLinks = syncUtils.backlogOldParent.get(syncUtils.releaseTrainId); //  childKendisId:currentParentKendisId
        Set<String> parentsWithFetchedChildren = new HashSet<>(); // parent ids with at least one fetched child
        if(PropertyValidator.isValid(relations)){
            for(Map.Entry<String, String> relation: relations.entrySet()){
                // Keys carrying "_parent_up" are Kendis-side rows, not fetched children, so they
                // do not count here.
                if(relation.getKey() != null && relation.getKey().indexOf("_parent_up") == -1){
                    if(relation.getValue() != null){
                        // Parents are recorded as Kendis ids when a mapping exists, otherwise as
                        // the raw value, to match the Kendis-keyed lookup at the authoritative
                        // check.
                        String pKendis = syncUtils.backlogAlmIds.get(relation.getValue());
                        parentsWithFetchedChildren.add(pKendis != null ? pKendis : relation.getValue());
                    }
                }
            }
        }
        Set<String> outOfScopeIds = new HashSet<>();     // KendisId
        if (PropertyValidator.isValid(oldLinks)) {
            // Created so out-of-scope rows can still be added when the sync produced no relations.
            if(relations == null) { relations = new HashMap<>(); }
            Set<ObjectId> endpointIds = new HashSet<>();
            Set<String> ids = oldLinks.keySet();
            for(String child : ids) {
                String parent = oldLinks.get(child);
                if (ObjectId.isValid(child)) { // Checks out-scope links
                    // Only endpoints missing from backlogAlmIds need loading. Mapped ones are
                    // already known to this sync.
                    if (syncUtils.backlogAlmIds.get(child) == null) {
                        endpointIds.add(new ObjectId(child));
                    }
                    if (ObjectId.isValid(parent) &&
                            syncUtils.backlogAlmIds.get(parent) == null) {
                        endpointIds.add(new ObjectId(parent));
                    }
                }
            }
            /**
             * Endpoints of out-of-scope links are taken from backlog to populate
             * corresponding jira ids.
             */
            List<BacklogItemVO> vos = endpointIds.isEmpty()
                    ? null
                    : findLinkEndpointsByIds(endpointIds, tenant);
            if(PropertyValidator.isValid(vos)){
                // backlogAlmIds is filled in both directions: Kendis id to Jira id, Jira id and
                // Jira key back to the Kendis id, and "<kendisId>_key" to the key. Reverse entries
                // never overwrite an existing mapping.
                for(BacklogItemVO vo : vos) {
                    if (syncUtils.backlogAlmIds.get(vo.getId()) == null) {
                        outOfScopeIds.add(vo.getId());
                        if(vo.getAlmItemId() == null){            // Kendis-only item
                            // A Kendis-only item maps to itself. The "jira-backed" tests below
                            // depend on this: an id is Jira-backed only when it maps to a
                            // different value.
                            syncUtils.backlogAlmIds.put(vo.getId(), vo.getId());
                        } else {
                            syncUtils.backlogAlmIds.put(vo.getId(), vo.getAlmItemId());       //Kendis-JiraId
                            if (syncUtils.backlogAlmIds.get(vo.getAlmItemId()) == null){
                                syncUtils.backlogAlmIds.put(vo.getAlmItemId(), vo.getId());    //JiraId-Kendis
                            }
                            if (vo.getAlmKey()!=null){
                                if (syncUtils.backlogAlmIds.get(vo.getAlmKey()) == null){
                                    syncUtils.backlogAlmIds.put(vo.getAlmKey(), vo.getId());    //JiraKey-Kendis
                                }
                                syncUtils.backlogAlmIds.put(vo.getId() + "_key", vo.getAlmKey()); //Kendis-Key
                            }
                        }
                    }
                }
            }
            /**
             * Parent claims map each fetched child jira id to the parent jira ids claimed for it.
             * When the child's current backlog parent is among the claims, the link is kept
             * by adding it to `relations`.
             */
            Map<String, Set<String>> parentClaims = syncUtils.backlogParentClaims == null
                    ? null
                    : syncUtils.backlogParentClaims.get(syncUtils.releaseTrainId);
            if (PropertyValidator.isValid(parentClaims)) {
                for (Map.Entry<String, Set<String>> claim : parentClaims.entrySet()) {
                    String childJiraId = claim.getKey();
                    String childKendisId = syncUtils.backlogAlmIds.get(childJiraId);
                    if (childKendisId == null) continue;
                    // oldLinks is keyed by Kendis id, so the claim's Jira id must be translated
                    // first.
                    String currentParentKendisId = oldLinks.get(childKendisId);
                    if (currentParentKendisId == null) continue;
                    String currentParentJiraId = syncUtils.backlogAlmIds.get(currentParentKendisId);
                    if (currentParentJiraId != null && claim.getValue().contains(currentParentJiraId)) {
                        relations.put(childJiraId, currentParentJiraId);
                    }
                }
            }
            for(String child : ids) {
                String parent = oldLinks.get(child);
                if (ObjectId.isValid(child)) { // out-scope child
                    String jiraId = syncUtils.backlogAlmIds.get(child);
                    // no relation is known yet, and the child or its parent is out of scope
                    if ( relations.get(child) == null && relations.get(child+"parent_up") == null
                            && relations.get(jiraId) == null && relations.get(jiraId+"parent_up") == null
                            && (outOfScopeIds.contains(child)
                            || outOfScopeIds.contains(parent)
                    )
                    )   {
                        String childAlm = syncUtils.backlogAlmIds.get(child);
                        boolean childJiraBacked = childAlm != null && !childAlm.equals(child);
                        String parentJiraId = syncUtils.backlogAlmIds.get(parent);
                        boolean parentJiraBacked = parentJiraId != null && !parentJiraId.equals(parent);
                        // the parent's children are known either from issue links or from a query
                        boolean parentAuthoritative;
                        if (!childJiraBacked || !parentJiraBacked) {
                            parentAuthoritative = false;
                        } else if (syncUtils.childrenAuthoritativeIds != null
                                && syncUtils.childrenAuthoritativeIds.contains(parentJiraId)) {
                            parentAuthoritative = true;
                        } else if (syncUtils.childrenAuthoritativeViaQueryIds != null
                                && syncUtils.childrenAuthoritativeViaQueryIds.contains(parentJiraId)
                                && parentsWithFetchedChildren.contains(parent)) {
                            parentAuthoritative = true;
                        } else {
                            parentAuthoritative = false;
                        }
                        // A row is written when either end is Kendis-only, or when both ends are
                        // Jira-backed, the child itself was loaded as out of scope, and the
                        // parent's children are not authoritative.
                        boolean skipOutscopeRow = parentAuthoritative
                                || (childJiraBacked && parentJiraBacked && !outOfScopeIds.contains(child));
                        if (!skipOutscopeRow) {
                            // The suffix contains "_parent_up", so the write loop recognises the
                            // row, and both suffixes are stripped to recover the child id.
                            relations.put(child+"_kendis_parent_up", parent);   //{childId_kendis_parent_up : parentKendisId}
                        }
                    }
                }
            }
        }

        // With nothing to write, no progress update is sent.
        if (relations == null ) {
            return;
        }

        if(relations.isEmpty()){
            return;
        }

        HashMap<String,Object> push = new HashMap<>();
        push.put("releaseTrainId", syncUtils.releaseTrainId);
        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "links");
        // Progress is reported before the write, so a later failure still leaves "links" as the
        // reported phase.
        if(syncUtils.syncId != null) this.pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);

        // Now update parentRelationMap and childRelationMap
        List<ObjectId> ids = new ArrayList<>();
        String cKey = "childRelationMap."+syncUtils.releaseTrainId;
        Set<String> cIds = new HashSet<>();
        StringBuilder cCases = new StringBuilder();
        Map<String,BacklogItem> cMap = new HashMap<>();
        String pKey = "parentRelationMap."+syncUtils.releaseTrainId;
        Set<String> pIds = new HashSet<>();
        StringBuilder pCases = new StringBuilder();
        Map<String,BacklogItem> pMap = new HashMap<>();

        Set<String> childKeys = relations.keySet();
        for (String childKey : childKeys) {
            // Save two relationships for each item: child->parent (parentRelationMap) and parent->child (childRelationMap)
            String parentKey = relations.get(childKey);
            // Plain keys are Jira ids translated to Kendis ids. Suffixed keys never match a
            // mapping, so they fall through to the branch below.
            String childKendisId = syncUtils.backlogAlmIds.get(childKey);
            String parentKendisId = syncUtils.backlogAlmIds.get(parentKey);
            boolean validRelation = parentKendisId != null && childKendisId != null;
            if (!validRelation && parentKey != null && childKey.indexOf("_parent_up") > -1) {
                //A => B
                parentKendisId = parentKey;     // B
                childKendisId = childKey.replace("_kendis_parent_up", "").replace("_parent_up",""); // A
                // Webhook syncs accept the row without a mapping for the child and without the
                // Jira-backed skip.
                if( (syncUtils.backlogAlmIds.get(childKendisId) != null || syncUtils.isWebhook ) ) {
                    if (!syncUtils.isWebhook) {
                        if (syncUtils.backlogAlmIds.get(childKendisId) != null
                                && !syncUtils.backlogAlmIds.get(childKendisId).equals(childKendisId)){
                            String childAlmId = syncUtils.backlogAlmIds.get(childKendisId);
                            boolean childJiraBacked = childAlmId != null && !childAlmId.equals(childKendisId);
                            String parentAlmId = syncUtils.backlogAlmIds.get(parentKendisId);
                            boolean parentJiraBacked = parentAlmId != null && !parentAlmId.equals(parentKendisId);
                            // skip links where both ends are Jira-backed and the child is not out of scope
                            if (childJiraBacked && parentJiraBacked && !outOfScopeIds.contains(childKendisId)) {
                                continue;
                            }
                        }
                    }
                    // Both ids are non-null at this point, so reaching here always marks the
                    // relation valid.
                    validRelation = parentKendisId != null && childKendisId != null;
                }
            }
            if(validRelation){
                // pMap holds, per child, the parent links to write. cMap holds, per parent, the
                // child links. The items are fresh objects, so duplicates are caught only within
                // this call.
                if(!pMap.containsKey(childKendisId)){
                    pMap.put(childKendisId, new BacklogItem());
                }
                if(!cMap.containsKey(parentKendisId)){
                    cMap.put(parentKendisId, new BacklogItem());
                }
                // For idempotency ignore upsert for duplicate links
                if(!hasRelationLink(pMap.get(childKendisId).getParentRelationMap(), syncUtils.releaseTrainId, parentKendisId)){
                    pMap.get(childKendisId).linkToParent(syncUtils.releaseTrainId,parentKendisId).setTenant(tenant);
                }
                if(!hasRelationLink(cMap.get(parentKendisId).getChildRelationMap(), syncUtils.releaseTrainId, childKendisId)){
                    cMap.get(parentKendisId).linkToChild(syncUtils.releaseTrainId,childKendisId).setTenant(tenant);
                }
                pIds.add(parentKendisId);
                cIds.add(childKendisId);
                /** The current parent link is confirmed, so it is no longer an old link */
                if (oldLinks != null && parentKendisId.equals(oldLinks.get(childKendisId))) {
                    oldLinks.remove(childKendisId);
                }
            }
        }
        // Extended-JSON form lets BasicDBObject.parse read the ids back as real ObjectIds inside
        // the generated expression.
        GsonBuilder builder = new GsonBuilder();

        // Serialize ObjectId as {"$oid": hex}
        builder.registerTypeAdapter(ObjectId.class, new JsonSerializer<ObjectId>() {
            @Override
            public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject oid = new JsonObject();
                oid.addProperty("$oid",src.toHexString());
                return oid;
            }
        });
        Gson gson = builder.create();
        // Children (cIds) carry parent links, so they feed the parentRelationMap cases, and
        // parents feed the childRelationMap cases.
        for(String id: cIds){
            BacklogItem item = pMap.get(id);
            if(item != null){
                if(item.getParentRelationMap().containsKey(syncUtils.releaseTrainId)){
                    // A non-ObjectId id, possible for webhook rows, throws here and the catch
                    // abandons the whole write. An item that is both child and parent is listed
                    // twice, which $in tolerates.
                    ids.add(new ObjectId(id));
                    if(pCases.length() > 0){
                        pCases.append(",");
                    }
                    // The id is inserted as text, which is well-formed only because the ObjectId
                    // constructor above already accepted it as 24 hex digits.
                    pCases.append("{case:{$eq:['$_id',ObjectId('")
                            .append(id)
                            .append("')]},then:")
                            .append(appendMissingLinksExpr(pKey, gson.toJson(item.getParentRelationMap().get(syncUtils.releaseTrainId))))
                            .append("}");
                }
            }
        }
        for(String id: pIds){
            BacklogItem item = cMap.get(id);
            if(item != null){
                if(item.getChildRelationMap().containsKey(syncUtils.releaseTrainId)){
                    ids.add(new ObjectId(id));
                    if(cCases.length() > 0){
                        cCases.append(",");
                    }
                    cCases.append("{case:{$eq:['$_id',ObjectId('")
                            .append(id)
                            .append("')]},then:")
                            .append(appendMissingLinksExpr(cKey, gson.toJson(item.getChildRelationMap().get(syncUtils.releaseTrainId))))
                            .append("}");
                }
            }
        }
        // One $switch per map field. For train "T1" the field is 'childRelationMap.T1'. Each
        // branch matches one _id, and the default keeps the stored value for every other matched
        // document.
        if(cCases.length()>0 || pCases.length()> 0){
            StringBuilder json = new StringBuilder();
            json.append("{");
            if(cCases.length() > 0){
                json.append("'").append(cKey).append("':{$switch:{branches:[").append(cCases.toString()).append("],default:'$").append(cKey).append("' } }");
            }
            if(json.length() > 1){
                json.append(",");
            }
            if(pCases.length() > 0){
                json.append("'").append(pKey).append("':{$switch:{branches:[").append(pCases.toString()).append("],default:'$").append(pKey).append("' } }");
            }
            json.append(" }");
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
            AggregationOptions aggOptions = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject inIds = new BasicDBObject("$in",ids);
            // Only documents of the current ALM account are touched, even if other ids appear in
            // the list.
            DBObject match = new BasicDBObject("$match",new BasicDBObject("_id",inIds).append("almAccountId",syncUtils.almConfigurations.getAlmAccount().getId()));
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            // Matched documents get the new fields merged in. whenNotMatched 'discard' means this
            // never creates documents.
            DBObject merge = new BasicDBObject("$merge",BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            // $merge returns no documents; the cursor is opened only to run the pipeline and is
            // closed at once.
            Cursor cursor = collection.aggregate(pipeline, aggOptions);
            cursor.close();
        }


   }catch(Exception e){
       LOGGER.error("savePartialParentChildInBacklog for art : " + syncUtils.releaseTrainId);
       LOGGER.error(StringUtils.getTraceString(e));
   }
    }

    /**
     * Returns true only when the art's list holds a non-null link whose backlogItemId, as text,
     * equals targetBacklogId. A null map, an unknown art or an empty list gives false.
     * targetBacklogId must be non-null once a link with an id is found, because equals is called
     * on it.
     */
    private boolean hasRelationLink(Map<String, List<BaseItemLink>> relationMap, String artId, String targetBacklogId) {
        List<BaseItemLink> links = relationMap == null ? null : relationMap.get(artId);
        if (links != null) {
            for (BaseItemLink link : links) {
                // String.valueOf compares ObjectId and String ids by their text form.
                if (link != null && link.getBacklogItemId() != null
                        && targetBacklogId.equals(String.valueOf(link.getBacklogItemId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a JSON expression that keeps the links currently stored in {@code field} and
     * appends every incoming link whose backlogItemId is not already stored.
     *
     * @param field        the MongoDB field being updated (e.g. {@code parentRelationMap.<artId>})
     * @param newLinksJson a valid JSON-array literal of the incoming links
     * @return a JSON expression producing the merged link list
     */
    private String appendMissingLinksExpr(String field, String newLinksJson) {
        // A missing field is treated as an empty list.
        String existing = "{'$ifNull':['$" + field + "',[]]}";
        // Both the concatenation and the membership test use the $ifNull form, so a missing field
        // behaves as []. Incoming links are checked only against stored ones, not against each
        // other. With stored [A] and incoming [A,B], the result is [A,B]; an incoming [B,B] would
        // add B twice.
        return "{$concatArrays:[" + existing
                + ",{$filter:{input:" + newLinksJson + ",as:'n',"
                + "cond:{$not:[{$in:['$$n.backlogItemId',{$map:{input:" + existing
                + ",as:'e',in:'$$e.backlogItemId'}}]}]}}}]}";
    }

    /**
     * Results are limited to the tenant, and only id, almAccountId, almItemId and almKey are
     * loaded; other fields of the VO stay at their defaults. An empty ids collection matches
     * nothing.
     */
    private List<BacklogItemVO> findLinkEndpointsByIds(Collection<ObjectId> ids, String tenant) {
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(ids));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    @SuppressWarnings("unchecked")
    public void savePartialParentChildInRisk(String riskRegeisterId, ResyncParamsVO syncUtils, String tenant) {
        try {

            // Get current BacklogParent data
            Map<String, String> relations = syncUtils.backlogParentId.get(riskRegeisterId);
            // Get Old BacklogParent
            Map<String, String> relationsOld = syncUtils.backlogOldParent.get(riskRegeisterId);

            Map<String, List<String>> reversed = new HashMap<>();
            for (Map.Entry<String, String> e : relations.entrySet()) {
                reversed.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                // An unchanged child-to-parent pair is removed from the shared old-parent map. If
                // removePartialParentChildInRisk runs afterwards, it then unsets only links that
                // changed or disappeared.
                if (relationsOld != null && relationsOld.get(e.getKey()) != null
                        && relationsOld.get(e.getKey()).equals(e.getValue())) {
                    relationsOld.remove(e.getKey());
                }
            }
            HashMap<String, Object> push = new HashMap<>();

            push.put("releaseTrainId", riskRegeisterId);
            push.put("isJira", true);
            push.put("cid", syncUtils.cid);
            push.put("partialSyncing", "links");
            if (syncUtils.syncId != null) {
                // A progress update is pushed only when there is a syncId.
                pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
            }
            List<ObjectId> ids = new ArrayList<>();
            
            String pKey = "jiraAttributes.jiraLinkedItems";

            StringBuilder pCases = new StringBuilder();
            Set<String> parentJiraIds = reversed.keySet();

            Gson gson = new Gson();

            // A parent with no entry in backlogAlmIds is skipped, so nothing is written for its
            // children.
            for (String jiraId : parentJiraIds) {
                String parentKendisId = syncUtils.backlogAlmIds.get(jiraId);
                if (parentKendisId != null) {
                    ids.add(new ObjectId(parentKendisId));
                    if (pCases.length() > 0)
                        pCases.append(",");
                    // Each branch replaces jiraLinkedItems on that risk with the full child id
                    // list. For example, parent X with children a and b gives then:["a","b"];
                    // nothing is appended.
                    pCases.append("{case:{$eq:['$_id',ObjectId('").append(parentKendisId).append("')]},then:")
                            .append(gson.toJson(reversed.get(jiraId))).append("}");
                }
            }

            if (pCases.length() > 0) {
                StringBuilder json = new StringBuilder("{");
                if (json.length() > 1)
                    json.append(",");
                if (pCases.length() > 0)
                    json.append("'").append(pKey).append("':{$switch:{branches:[").append(pCases.toString())
                            .append("],default:'$").append(pKey).append("' } }");
                json.append(" }");
                DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Risk.class));
                // $match limits the run to the parent ids, $addFields computes the new value, and
                // $merge writes it back into 'risk'. whenMatched:'merge' keeps all other fields.
                // whenNotMatched:'discard' never creates documents.
                AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
                BasicDBObject in = new BasicDBObject("$in", ids);
                DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
                DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
                DBObject merge = new BasicDBObject("$merge",
                        BasicDBObject.parse("{into:'risk',whenMatched:'merge',whenNotMatched:'discard'}"));
                List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
                // Execute the aggregation
                Cursor cursor =  collection.aggregate(pipeline, ao);
                // The write is done by $merge during the aggregate call, and the cursor returns no
                // documents, so it is closed at once.
                cursor.close();
            }
            
            

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * Each old child-to-parent pair of the current art is removed on both sides unless the link
     * still exists in the new parent data. With no old map the method returns. With no new map
     * every old link is removed.
     */
    public void removePartialParentChildInBacklog(ResyncParamsVO syncUtils) {
        try {
            String artId = syncUtils.releaseTrainId;
            // Get Old BacklogParent
            Map<String, String> relations = syncUtils.backlogOldParent.get(artId);
            Map<String, String> saved = syncUtils.backlogParentId.get(artId);
            if (relations == null)  return;
            if (saved == null) saved = new HashMap<>();
            if (relations.size() > 0) {
            	
                List<Pair<Query, Update>> queries = new ArrayList<>();
                // UNORDERED lets the remaining updates run when one fails; the order of execution
                // is not guaranteed.
                BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

                Set<String> ids = relations.keySet();
                ObjectId oid;
                ObjectId pid;
                String c, p;
                String pKey = "parentRelationMap." + artId;
                String cKey = "childRelationMap." + artId;
                for (String id : ids) {
                	oid = new ObjectId(id);
                	pid = new ObjectId(relations.get(id));
                	c = syncUtils.backlogAlmIds.get(id);
                	p = syncUtils.backlogAlmIds.get(relations.get(id));
                	// backlogAlmIds maps Kendis ids to ALM ids, and saved maps child ALM id to
                	// parent ALM id. The second check repeats the match through the "_key" entries
                	// for links recorded by ALM key.
                	if (c!= null && p != null && p.equals(saved.get(c))) continue; // link still exist
                	c = syncUtils.backlogAlmIds.get(id+"_key");
                	p = syncUtils.backlogAlmIds.get(relations.get(id)+"_key");
                	if (c!= null && p != null && p.equals(saved.get(c))) continue; // link still exist
                	
                	// remove the ones that doesn't exist anymore
                	queries.add(Pair.of(new Query()
                			.addCriteria(new Criteria("id").is(oid).and(pKey+".backlogItemId").is(pid)),
                              new Update().pull(pKey,  BasicDBObject.parse("{'backlogItemId' : ObjectId('"+pid+"')}}"))));
                	
                	queries.add(Pair.of(new Query()
                			.addCriteria(new Criteria("id").is(pid).and(cKey+".backlogItemId").is(oid)),
                              new Update().pull(cKey,  BasicDBObject.parse("{'backlogItemId' : ObjectId('"+id+"')}}"))));
                	
                }
                // The driver rejects a bulk write with no operations, so execute runs only when
                // something was queued.
                if (queries.size() > 0) {
                    bulkOps.updateMulti(queries);
                    bulkOps.execute();
                }
            }
        } catch (Exception e) {
            LOGGER.error("removePartialParentChildInBacklog for art : " +syncUtils.releaseTrainId);
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * Old pairs are grouped by parent ALM id, and linkedItemsById.<child id> is unset on the
     * parent risk. Parents without a Kendis id are skipped.
     */
    public void removePartialParentChildInRisk(ResyncParamsVO syncUtils) {
        try {
            String artId = syncUtils.riskRegeisterId;
            // Get Old BacklogParent
            Map<String, String> relations = syncUtils.backlogOldParent.get(artId);
            if (relations == null)
                return;
            if (relations.size() > 0) {
                Map<String, List<String>> reversedOld = new HashMap<>();
                for (Map.Entry<String, String> e : relations.entrySet()) {
                    reversedOld.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                }
                List<Pair<Query, Update>> queries = new ArrayList<>();
                BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, Risk.class);

                Set<String> ids = reversedOld.keySet();

                ObjectId oid;

                for (String jiraId : ids) {
                    String parentKendisId = syncUtils.backlogAlmIds.get(jiraId);
                    if (parentKendisId != null && PropertyValidator.isValid(reversedOld.get(jiraId))) {
                        oid = new ObjectId(parentKendisId);

                        List<String> linkedIds = reversedOld.get(jiraId);
                        if (PropertyValidator.isValid(linkedIds)) {
                            Update update = new Update();
                            for (String id : linkedIds) {
                                update.unset("linkedItemsById." + id);
                            }
                            queries.add(Pair.of(new Query().addCriteria(Criteria.where("_id").is(oid)), update));
                        }
                    }
                }
                if (queries.size() > 0) {
                    bulkOps.updateMulti(queries);
                    bulkOps.execute();
                }
            }
        } catch (Exception e) {
            LOGGER.error("removePartialParentChildInBacklog for art : " +syncUtils.riskRegeisterId);
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * A null push is built fresh from pushData and tagged "status". Statuses missing from
     * statusMap are skipped, and so are items whose Kendis id is not a valid ObjectId.
     */
    public void savePartialSatusInBacklog(HashMap<String, Object> push, ResyncParamsVO syncUtils, Map<String, Status> statusMap,
            Class<?> clazz) {
        if (push == null) {
            push = syncUtils.pushData(null, null);
            push.put("partialSyncing", "status");
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);

        if (syncUtils.syncId != null) {
            KendisUtils.pushProgressUpdates("ResyncProgress", syncUtils.syncId, push,
                    pushResponseRepository, true);
        }
        StringBuilder cases = new StringBuilder();
        Set<String> keys = syncUtils.backlogSatuses.keySet();
        List<ObjectId> oids = new ArrayList<ObjectId>();
        for (String key : keys) {
            if (statusMap == null || statusMap.get(key) == null)
                continue;
            Set<String> issueIds = syncUtils.backlogSatuses.get(key);
            if (issueIds != null) {
                for (String id : issueIds) {
                    if (syncUtils.backlogAlmIds.containsKey(id)) {
                        String oid = syncUtils.backlogAlmIds.get(id);
                        String sid = statusMap.get(key).getId();
                        if (oid == null || sid == null || !ObjectId.isValid(oid))
                            continue;
                        // Only a valid ObjectId string is wrapped as ObjectId('...'). Any other
                        // status id goes into the expression unchanged.
                        if (ObjectId.isValid(sid))
                            sid = "ObjectId('" + sid + "')";
                        oids.add(new ObjectId(oid));
                        if (cases.length() > 0)
                            cases.append(",");
                        cases.append("{case:{$eq:['$_id',ObjectId('").append(oid).append("')]},then:").append(sid)
                                .append("}");
                    }
                }
            }
        }
        if (cases.length() > 0) {
            StringBuilder json = new StringBuilder("{");
            // $ref and $id are set together so that status keeps its DBRef shape. Unmatched ids
            // keep their current $id.
            json.append("'status.$ref':'status',");
            json.append("'status.$id':{$switch:{branches:[").append(cases.toString())
                    .append("],default:'$status.$id' } }");
            if (syncUtils.filter != null && syncUtils.filter.getId() != null)
            {
                // $setUnion adds the filter id without duplicating it.
                json.append(",filterIds:{$setUnion:['$filterIds',['").append(syncUtils.filter.getId()).append("']]}");
            }
            json.append(" }");
            // The $merge target is the source collection, so documents are updated in place.
            String name  = KendisUtils.dbName(clazz);
            DBCollection collection = mongoTemplate.getCollection(name);
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject in = new BasicDBObject("$in", oids);
            DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            DBObject merge = new BasicDBObject("$merge",
                    BasicDBObject.parse("{into:'"+name+"',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            // Execute the aggregation
            Cursor cursor =  collection.aggregate(pipeline, ao);
            cursor.close();
        }
    }

	/**
	 * For each valid item, boardRelations, teamContainerRelations and solutionRelations are
	 * overwritten with the item's values. Gson renders a null collection as null, which clears
	 * that field.
	 */
	public void savePartialPiLinksInBacklog(ResyncParamsVO syncUtils, Collection<String> almItemIds, 
			Map<String, BacklogItem> backlog) {
		if (syncUtils != null && syncUtils.syncId != null) {
			HashMap<String, Object> push = new HashMap<>();
			push.put("releaseTrainId", syncUtils.releaseTrainId);
			push.put("isJira", true);
			push.put("cid", syncUtils.cid);
			push.put("partialSyncing", "piLinks");
			pushResyncUpdates("ResyncProgress", syncUtils.syncId, 
	                push, true);
		}
		StringBuilder tcCases = new StringBuilder();
        StringBuilder bCases = new StringBuilder();
        StringBuilder sCases = new StringBuilder();
        List<ObjectId> ids = new ArrayList<ObjectId>();
        Gson gson = new Gson();
        for (String key : almItemIds) {
        	BacklogItem item = backlog.get(key);
            if (item != null && item.getId() != null && ObjectId.isValid(item.getId())) {
            	ids.add(new ObjectId(item.getId()));
            	if (bCases.length()>0) bCases.append(",");
            	bCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getBoardRelations())).append("}");
            	if (tcCases.length()>0) tcCases.append(",");
            	tcCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getTeamContainerRelations())).append("}");
            	if (sCases.length()>0) sCases.append(",");
            	sCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getSolutionRelations())).append("}");
            }	
		}
        // All three builders receive a case for the same items, so they are either all empty or
        // all filled. That keeps the comma checks below producing valid JSON.
        if (bCases.length()+tcCases.length()+sCases.length() > 0) {
            StringBuilder json = new StringBuilder("{");
            if (bCases.length()>0) {
            	json.append("'boardRelations':{$switch:{branches:[").append(bCases.toString())
                .append("],default:'$boardRelations' } }");
            }
            if (json.length() > 1)
                json.append(",");
            if (tcCases.length() > 0)
                json.append("'teamContainerRelations':{$switch:{branches:[").append(tcCases.toString())
                .append("],default:'$teamContainerRelations' } }");
            if (json.length() > 1)
                json.append(",");
            if (sCases.length() > 0)
                json.append("'solutionRelations':{$switch:{branches:[").append(sCases.toString())
                .append("],default:'$solutionRelations' } }");
            json.append(" }");
            
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject in = new BasicDBObject("$in", ids);
            in = new BasicDBObject("_id", in);
            // With configurations present, only documents of that ALM account are updated.
            // getAlmAccount() must then be non-null.
            if (syncUtils != null && syncUtils.almConfigurations != null) 
            	in.append("almAccountId", syncUtils.almConfigurations.getAlmAccount().getId());
            DBObject match = new BasicDBObject("$match", in);
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            DBObject merge = new BasicDBObject("$merge",
            		BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            Cursor cursor =  collection.aggregate(pipeline, ao);
            cursor.close();
        }
        
	
	}

    /**
     * With specificParents null ("remove"), each art relation gets rowStatus 1 when archive is
     * true, else 0, and archive is optionally set; all parent links are dropped. Otherwise
     * ("unlinks"), only links to the given parents are dropped and no rowStatus is written.
     * archive must be non-null in the first mode because it is unboxed.
     */
    public void onJiraRemoveIssue(Boolean archive, String cid, Set<String> backLogItemJiraIds, Set<String> specificParents, AlmAccount alm) throws Exception {

        ResyncParamsVO syncUtils = new ResyncParamsVO();
        syncUtils.almConfigurations = new AlmConfigurations(alm);
        syncUtils.syncId = null;
        syncUtils.cid = cid;
        syncUtils.releaseTrainId = "isJira";
        syncUtils.backlogAlmIds = new HashMap<>();
        syncUtils.backlogParentId = new HashMap<>();
        syncUtils.backlogOldParent = new HashMap<>();
        Set<String> artIds = new HashSet<>();
        Set<String> itemKeys = new HashSet<>();
        List<BacklogItem> items = new ArrayList<>();
        Map<String, String> jiraKeys = new HashMap<>();
        Map<String, String> idbyJIRAId = new HashMap<>();
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        String id, almKey;
        String jiraParent;
        if (specificParents == null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        }
        else if (specificParents != null) {
            // idbyJIRAId is keyed by Kendis id, matching the Kendis backlogItemId read from each
            // link below.
            List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, specificParents, null, alm.getId(), true, alm.getTenant());
            for (BacklogItemVO vo : backlogVOs) {
            	idbyJIRAId.put(vo.getId(), vo.getAlmItemId());
            }
        }
        List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, backLogItemJiraIds, null, alm.getId(), false, alm.getTenant());
        for (BacklogItemVO vo : backlogVOs) {
            id = vo.getId();
            almKey = vo.getAlmKey();
            itemKeys.add(almKey);
            Query query = null;
            if (queries != null) 
            	query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));

            Map<String, BaseItemLink> arts = vo.getArtRelationMap();
            if (arts != null) {
                for (String artId : arts.keySet()) {
                	// Only arts listed in artRelationMap get an old-parent map here. The puts
                	// below expect every art in parentRelationMap to have one.
                	if (syncUtils.backlogOldParent.get(artId) == null) syncUtils.backlogOldParent.put(artId,new HashMap<>());
                	artIds.add(artId);
                	if (query != null) {
                		Update update = new Update();
                		// One Query per item is shared, but each art gets its own Update and its
                		// own queued pair.
                		queries.add(Pair.of(query, update));
	                	update.set("artRelationMap." + artId + ".rowStatus", archive?1:0);
	                    if (archive) update.set("archive", archive);
                	}

                }
            }
            

            Map<String, List<BaseItemLink>> oldPrnt = vo.getParentRelationMap();
            if (oldPrnt != null) {
                Set<String> keys = oldPrnt.keySet();

                for (String artId : keys) {

                    List<BaseItemLink> links = oldPrnt.get(artId);
                    for (BaseItemLink link : links) {
                    	jiraParent = String.valueOf(link.getBacklogItemId());
                        if (specificParents == null) {
	                    	syncUtils.backlogOldParent.get(artId).put(id,jiraParent);
                        }
                        else if (idbyJIRAId.get(jiraParent) != null) {
                        	syncUtils.backlogOldParent.get(artId).put(id,jiraParent);
                        }
                    }
                }

            }
        }


        HashMap<String, Object> responseMap = syncUtils.pushData(itemKeys, artIds);

        List<BacklogItem> parents = null;
        if (specificParents == null) {
        	responseMap.put("partialSyncing", "remove");
        } else if (specificParents != null) {
        	responseMap.put("partialSyncing", "unlinks");
        }
 
        // Remove relations per art
        for (String artId : artIds) {
            // removePartialParentChildInBacklog reads the art from releaseTrainId. backlogParentId
            // is empty here, so every recorded old link is removed.
            syncUtils.releaseTrainId = artId;
            removePartialParentChildInBacklog(syncUtils);

        }

        // Relation pulls run first, then the rowStatus and archive updates. In "unlinks" mode
        // bulkOps is null and this is skipped.
        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
        responseMap.put("isJira", true);
        responseMap.put("cid", syncUtils.cid);

    }

    /**
     * Returns states with the given sequence and archive equal to false; only the id of each is
     * filled. Documents lacking an archive field do not match. The try block always closes the
     * cursor.
     */
    public List<State> findBySequence(int sequence) {

		List<State> states = new LinkedList<>();

		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("sequence",sequence).append("archive", Boolean.FALSE));
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject("_id", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(State.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		try (Cursor cursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (cursor.hasNext()) {
				State state = new State();
				state.setId(DBUtils.getIdFromDBObject((BasicDBObject) cursor.next()));
				states.add(state);
			}
		}
		return states;

	}

    public List<ItemSyncMapper> findItemSyncMapperBySessionBoard(SessionBoard sessionBoard, String tenant) {
        if (!PropertyValidator.isValid(sessionBoard)) {
            return Collections.emptyList();
        }
        List<ItemSyncMapper> itemSyncMappers = new LinkedList<>();

        // new ObjectId runs outside the try, so a non-hex board id throws IllegalArgumentException
        // unwrapped. Failures while iterating are logged and rethrown as RuntimeException.
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject("sessionBoard.$id", new ObjectId(sessionBoard.getId())).append("tenant", tenant)
                        .append("archive", false));
        // Only the id, the two references and the sprint's iterationPath are projected. All other
        // ItemSyncMapper fields stay unset.
        BasicDBObject elementProjection = new BasicDBObject("$project", new BasicDBObject("_id", 1).append("container", 1)
                .append("team", 1).append("tfsSprint.iterationPath", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                final ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
                itemSyncMapper.setId(DBUtils.getIdFromDBObject(item));
                if (PropertyValidator.isValid(item.get("team"))) {
                    // Team and container come back as DBRefs. Only their ids are kept, wrapped in
                    // id-only entities.
                    final DBRef dbRef = (DBRef) item.get("team");
                    itemSyncMapper.setTeam(new Team(dbRef.getId().toString()));
                }
                if (PropertyValidator.isValid(item.get("container"))) {
                    final DBRef dbRef = (DBRef) item.get("container");
                    itemSyncMapper.setContainer(new Container(dbRef.getId().toString()));
                }
                if (PropertyValidator.isValid(item.get("tfsSprint"))) {
                    final BasicDBObject sprint = (BasicDBObject) item.get("tfsSprint");
                    final Sprint tfsSprint = new Sprint();
                    tfsSprint.setIterationPath(sprint.get("iterationPath").toString());
                    itemSyncMapper.setTfsSprint(tfsSprint);
                }
                itemSyncMappers.add(itemSyncMapper);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new RuntimeException(e);
        }
        return itemSyncMappers;
    }

    public List<BasicDBObject> findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(String tenant, String userType) {
        List<BasicDBObject> users = new LinkedList<>();
        BasicDBObject initialCheck = new BasicDBObject().append("tenant", tenant);
        initialCheck.append("archive", false);
        initialCheck.append("rowStatus", 0);
        // String.valueOf turns a null userType into the text "null". In that case only users whose
        // type is literally "null" are excluded.
        initialCheck.append("userType", new BasicDBObject("$ne", String.valueOf(userType)));
        BasicDBObject matchStage = new BasicDBObject().append("$match", initialCheck);

        BasicDBObject projectionCheck = new BasicDBObject().append("_id", 1).append("email", 1)
                .append("fullName", 1).append("userName", 1).append("firstName", 1)
                .append("lastName", 1).append("picturePath", 1).append("backgroundColor", 1)
                .append("userType", 1);
        BasicDBObject projectStage = new BasicDBObject().append("$project", projectionCheck);
        List<DBObject> pipeLine = Arrays.asList(matchStage, projectStage);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(pipeLine, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                // The ObjectId is exposed as its hex string under "id" and "_id" is dropped, so
                // callers must read "id".
                item.put("id", String.valueOf(item.get("_id")));
                item.removeField("_id");
                users.add(item);
            }
        }
        return users;
    }

    public List<BasicDBObject> findByUserCompanies_Company_Id(String companyId) {
        if (!PropertyValidator.isValid(companyId)) {
            return Collections.emptyList();
        }
        List<BasicDBObject> users = new LinkedList<>();

        // Matches any user with a userCompanies entry referencing the company. Only this reference
        // is matched, with no tenant or archive condition.
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject().append("userCompanies.company.$id", new ObjectId(companyId)));
        BasicDBObject elementProjection = new BasicDBObject("$project", new BasicDBObject().append("_id", 1)
                .append("email", 1).append("fullName", 1).append("userName", 1)
                .append("firstName", 1).append("lastName", 1).append("picturePath", 1)
                .append("backgroundColor", 1)
                .append("userType", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                // Same id handling as above: hex string under "id", no "_id".
                item.put("id", String.valueOf(item.get("_id")));
                item.removeField("_id");
                users.add(item);
            }
        }
        return users;
    }

    /**
     * Method used to check if the board is linked to risk register
     */
    public boolean isBoardLinked(ObjectId riskRegisterId) throws Exception {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return false;
        }
        BasicDBObject elementMatch = new BasicDBObject().append("riskRegister.$id", riskRegisterId).append("archive", false)
                .append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
        BasicDBObject match = new BasicDBObject("$match", elementMatch);


        // Solution boards and collections hold an array of register references, while sessions
        // hold a single one. This match is shared by both later pipelines.
        BasicDBObject elementMatch2 = new BasicDBObject().append("riskRegisters.$id", riskRegisterId)
                .append("archive", false).append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
        BasicDBObject matchSolutionBoard = new BasicDBObject("$match", elementMatch2);


        // Joins each matched session to its session boards. With the $size projection and the $gt
        // 0 match below, a session linked to the register counts only if it has at least one
        // session board.
        BasicDBObject lookup = DBUtils.createLookup("sessionBoard", "_id", "session.$id", "sessionBoards");

        BasicDBObject checkProjection = new BasicDBObject().append("sessionBoards", new BasicDBObject().append("$size", "$sessionBoards"));
        BasicDBObject project = new BasicDBObject("$project", checkProjection);

        BasicDBObject projectMatch = new BasicDBObject().append("sessionBoards",
                new BasicDBObject().append("$gt", 0));
        BasicDBObject matchGreaterThanZero = new BasicDBObject("$match", projectMatch);

        BasicDBObject limit = new BasicDBObject("$limit", 1);


        BasicDBObject lookupSolutionBoard = DBUtils.createLookup("solutionBoard", "solutionBoard.$id", "_id",  "solutionBoard");
        BasicDBObject lookupCollection = DBUtils.createLookup("workSpace", "workSpace.$id", "_id",  "workSpace");

        List<DBObject> aggregateCriteria = Arrays.asList(match, lookup, project, matchGreaterThanZero, limit);
        // Unlike the session pipeline, the lookups here add joined data but filter nothing. Any
        // non-archived solution board or collection of this tenant that lists the register in
        // riskRegisters counts as linked.
        List<DBObject> aggregateCriteriaSolutionBoard = Arrays.asList(matchSolutionBoard, lookupSolutionBoard, limit);
        List<DBObject> aggregateCriteriaCollection = Arrays.asList(matchSolutionBoard, lookupCollection, limit);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        DBCollection solutionBoardCollection = mongoTemplate.getCollection(KendisUtils.dbName(SolutionBoard.class));
        DBCollection workSpaceCollection = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));

        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        Cursor dbCursor;

        // Checks run in order and stop at the first hit, so solution boards and collections are
        // queried only when no qualifying session exists. Each pipeline ends in $limit 1 because
        // only existence matters.
        try {
            dbCursor = dbCollection.aggregate(aggregateCriteria, options);
            if (dbCursor.hasNext()) {
                return true;
            }
            dbCursor = solutionBoardCollection.aggregate(aggregateCriteriaSolutionBoard, options);
            if (dbCursor.hasNext()) {
                return true;
            }
            dbCursor = workSpaceCollection.aggregate(aggregateCriteriaCollection, options);
            if (dbCursor.hasNext()) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            // Driver failures are logged and rethrown as a checked Exception, so callers must
            // handle it rather than receive false.
            throw new Exception(ex);
        }
        return false;
    }

    /**
     * Method used to fetch filtered risk by linked session board and risk register.
     */
    public List<Risk> findRiskByLinkedSessionId(String sessionId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(sessionId)) {
                return new LinkedList<>();
            }

            // A risk matches when it belongs to the register and tenant and either has no linked
            // PI boards (empty or absent array) or lists this session among them. Unlinked risks
            // therefore appear for every session. A malformed riskRegisterId makes new ObjectId
            // throw, which the catch turns into an empty list.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedPiBoards").size(0),
                            Criteria.where("linkedPiBoards").exists(false),
                            Criteria.where("linkedPiBoards" + ".id").is(sessionId))));

            List<Risk> sessionRiskList = mongoTemplate.find(query, com.bradevan.safe.persistence.entity.Risk.class);

            // Return the risk list
            return sessionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked session ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }

    /**
     * Method used to fetch filtered risk by linked solutionBoards and risk register.
     */
    public List<Risk> findRiskByLinkedSolutionBoardId(String solutionBoardId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(solutionBoardId)) {
                return new LinkedList<>();
            }

            // Same rule as for sessions: risks with no linked solution boards appear for every
            // board. A malformed riskRegisterId ends in an empty list through the catch.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedSolutionBoards").size(0),
                            Criteria.where("linkedSolutionBoards").exists(false),
                            Criteria.where("linkedSolutionBoards" + ".id").is(solutionBoardId))));

            List<Risk> sessionRiskList = mongoTemplate.find(query, Risk.class);
            // Return the risk list
            return sessionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked solution board ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }

    /**
     * Method used to fetch filtered risk by linked collections and risk register.
     */
    public List<Risk> findRiskByLinkedOrgCollection(String workSpaceId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(workSpaceId)) {
                return new LinkedList<>();
            }

            // Same rule again: risks with no linked collections appear for every collection.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedOrgCollections").size(0),
                            Criteria.where("linkedOrgCollections").exists(false),
                            Criteria.where("linkedOrgCollections" + ".id").is(workSpaceId))));

            List<Risk> collectionRiskList = mongoTemplate.find(query, Risk.class);

            // Return the risk list
            return collectionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked collection ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }

    public List<Session> findSessionsByRiskRegisterId(String riskRegisterId) {
        // ObjectId.isValid guards the conversion below, so a malformed id yields an empty list
        // instead of an exception.
        if (!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId)) {
            LOGGER.debug("Invalid or undefined riskRegisterId: {}", riskRegisterId);
            return new LinkedList<>();
        }

        Query query = new Query();
        ObjectId objectId = new ObjectId(riskRegisterId);
        query.addCriteria(Criteria.where("riskRegister.$id").is(objectId));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant())); // Ensure tenant match
        // Only these fields are filled on the returned sessions. The rest keep entity defaults.
        query.fields().include("_id");
        query.fields().include("title");
        query.fields().include("almEnabled");
        query.fields().include("parentItem");
        query.fields().include("childItem");
        query.fields().include("jiraFlaggedFieldEnabled");
        query.fields().include("kendisFlaggedFieldEnabled");
        query.fields().include("activeSessionBoard");

        return mongoTemplate.find(query, Session.class);
    }

    public List<SolutionBoard> findSolutionBoardsByRiskRegisterId(String riskRegisterId) {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return new LinkedList<>();
        }
        Query query = new Query();
        // $in with one value on riskRegisters.$id matches boards whose register array contains
        // this id. The id is not format-checked, so a malformed value throws from new ObjectId.
        query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        query.fields().include("_id");
        query.fields().include("title");
        return mongoTemplate.find(query, SolutionBoard.class);
    }

    public List<WorkSpace> findOrgCollectionByRiskRegisterId(String riskRegisterId) {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return new LinkedList<>();
        }
        Query query = new Query();
        // Same array match as for solution boards. A malformed id throws here as well.
        query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        query.fields().include("_id");
        query.fields().include("title");
        return mongoTemplate.find(query, WorkSpace.class);
    }

    public List<Session> findSessionsByRiskRegisterIdIn(List<ObjectId> riskRegisterId) {

        List<Session> sessions = new LinkedList<>();
        if(!PropertyValidator.isValid(riskRegisterId)){
            return sessions;
        }
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject().append("riskRegister.$id", new BasicDBObject("$in", riskRegisterId))
                        .append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
                        .append("archive", false)
        );
        BasicDBObject elementProjection = new BasicDBObject("$project",
                new BasicDBObject().append("_id", 1).append("title", 1)
                        .append("almEnabled", 1).append("parentItem", 1)
                        .append("childItem", 1).append("jiraFlaggedFieldEnabled", 1)
                        .append("kendisFlaggedFieldEnabled", 1).append("activeSessionBoard", 1)
                        .append("riskRegister", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        // Errors are logged and swallowed, so the sessions read before a failure are still
        // returned.
        try (Cursor dbCursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (dbCursor.hasNext()) {
                DBObject object = dbCursor.next();
                // The Session is built from the projected document, so only the projected fields,
                // including riskRegister, are present.
                Session item = new Session((BasicDBObject) object);
                sessions.add(item);
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return sessions;
    }

    /**
     * Only active (rowStatus 0) boards of the tenant are listed, and each carries just its id and
     * title.
     */
    public List<SolutionBoard> fetchSolutionBoardListWithIdTitle() {
        Query query = new Query();
        query.fields().include("_id");
        query.fields().include("title");
        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        return mongoTemplate.find(query, SolutionBoard.class);
    }

    public List<String> fetchSolutionBoardIdsWithLinkedRiskRegisters() {
        Query query = new Query();

        // Include only the _id field in the result
        query.fields().include("_id");

        // Add criteria for rowStatus and tenant
        query.addCriteria(Criteria.where("rowStatus").is(0));
        // Combined with the riskRegisters criterion, only boards whose riskRegisters field is
        // present, not null and not an empty array are returned. Only their ids are kept.
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        // Add criteria for riskRegisters field
        query.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));

        // Fetch the SolutionBoard IDs
        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);

        // Extract and return the _id field from the fetched SolutionBoards
        return solutionBoards.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
    }

    /**
     * Lists active (rowStatus 0) collections that are not modules. is(null) on isModule also
     * matches documents that lack the field.
     */
    public List<WorkSpace> fetchCollectionListWithIdTitle() {
        Query query = new Query();

        // Include only specific fields in the result
        query.fields().include("_id");
        query.fields().include("title");
        query.fields().include("type");

        // Fetch the current logged-in user's tenant from the security context
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The tenant comes from the security principal, not from UserContextUtil. The cast fails
        // with ClassCastException if the principal is not a SecureUser. A missing entry becomes
        // the text "null" and then matches only documents whose tenant is that text.
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        // Add criteria for tenant
        query.addCriteria(Criteria.where("tenant").is(tenant));

        // Add criteria for isModule being null or false
        query.addCriteria(new Criteria().orOperator(
                Criteria.where("isModule").is(null),
                Criteria.where("isModule").is(false)
        ));

        // Add criteria for rowStatus
        query.addCriteria(Criteria.where("rowStatus").is(0));

        // Fetch the WorkSpace entities matching the query
        List<WorkSpace> collections = mongoTemplate.find(query, WorkSpace.class);

        // Return the resulting list
        return collections;
    }

    public List<SolutionBoard> fetchSolutionBoardWithLinkedRiskRegisters() {
        // Returns active boards of the tenant that have at least one register, with id, title and
        // register references loaded. The tenant is read from the security principal, with the
        // same cast and "null" behaviour as the collection listing.
        Query solutionQuery = new Query();

        // Fetch the current logged-in user's tenant from the security context
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        // Add criteria for tenant
        solutionQuery.addCriteria(Criteria.where("tenant").is(tenant));

        // Add criteria for rowStatus
        solutionQuery.addCriteria(Criteria.where("rowStatus").is(0));

        // Add criteria for riskRegisters
        solutionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));

        // Include only specific fields in the result
        solutionQuery.fields().include("_id");
        solutionQuery.fields().include("title");
        solutionQuery.fields().include("riskRegisters");

        // Fetch the SolutionBoard entities matching the query
        return mongoTemplate.find(solutionQuery, SolutionBoard.class);
    }

    /**
     * Fetches active work spaces of the tenant, excluding modules, which have at least one risk register attached
     *
     * @return the matching work spaces with id, title, risk registers and type only
     */
    public List<WorkSpace> fetchCollectionListWithLinkedRiskRegisters() {
        Query collectionQuery = new Query();
        // The tenant comes from the authenticated principal, so this needs a logged-in request.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
        // The register list must exist, be non-null and be non-empty.
        collectionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));
        // A null match also covers documents that have no isModule field.
        collectionQuery.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
        // Only these four fields are loaded, so the other fields of the returned WorkSpace objects
        // are empty.
        collectionQuery.fields().include("_id");
        collectionQuery.fields().include("title");
        collectionQuery.fields().include("riskRegisters");
        collectionQuery.fields().include("type");
        return mongoTemplate.find(collectionQuery, WorkSpace.class);
    }

    /**
     * Checks whether the risk register is used by a session, a solution board or a collection.
     *
     * @param riskRegisterId
     * @return true if linked, and also when the check fails
     */
    public boolean isRiskRegisterLinkedToAnyBoard(String riskRegisterId) {
        try {
            // A blank or malformed id counts as not linked, without querying.
            if (!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId)) {
                return false;
        }
            ObjectId riskRegisterObjectId = new ObjectId(riskRegisterId);
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            //is riskRegister attached to existing sessions
            Query sessionQuery = new Query();
            sessionQuery.addCriteria(Criteria.where("riskRegister.$id").is(riskRegisterObjectId));
            sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Only sessions that are not archived count. Solution boards and collections count
            // only while rowStatus is 0.
            sessionQuery.addCriteria(Criteria.where("archive").is(false));
            long sessionCount = mongoTemplate.count(sessionQuery, Session.class);
            if (sessionCount > 0) {
                return true;
        }
            //is riskRegister attached to existing solBoard
            Query solutionBoardQuery = new Query();
            solutionBoardQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
            solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
            solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            long solutionBoardCount = mongoTemplate.count(solutionBoardQuery, SolutionBoard.class);
            if (solutionBoardCount > 0) {
                return true;
        }

            //is riskRegister attached to collection
            Query collectionQuery = new Query();
            collectionQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
            collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
            collectionQuery.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
            long collectionCount = mongoTemplate.count(collectionQuery, WorkSpace.class);
            // The checks run in order: sessions, then solution boards, then collections. The first
            // one with a match returns true.
            if (collectionCount <= 0) {
                return false;
            }
        }catch(Exception ex) {
            LOGGER.error("Error checking if risk register is linked to any board: "+StringUtils.getTraceString(ex));
            return true;
    }
        return true;
    }

    public Session findSessionById(String id) {
        if (!PropertyValidator.isValid(id))
            return null;
        Query query = new Query();
        // The id must be a valid ObjectId string, or the ObjectId constructor throws. Only _id and
        // activeSessionBoard are filled in the result.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.fields().include("_id");
        query.fields().include("activeSessionBoard");
        return mongoTemplate.findOne(query, Session.class);
    }

    public void updateRiskRegisterForSessions(List<ObjectId> sessionIds,RiskRegister riskRegister) {
        Query query=new Query();
        query.addCriteria(Criteria.where("_id").in(sessionIds));
        // Restricting to the caller's tenant leaves ids that belong to other tenants unchanged. An
        // empty id list matches nothing.
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        Update update = new Update();
        // This replaces the session's single register. Solution boards and collections instead add
        // to a list.
        update.set("riskRegister", riskRegister);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    public void updateRiskRegisterForSolutionBoards(List<ObjectId> solBoardIds,RiskRegister riskRegister) {
        Query query=new Query();
        query.addCriteria(Criteria.where("_id").in(solBoardIds));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        DBRef riskRegisterRef = new DBRef(("riskRegister"), riskRegister.getId());
        // $push does not check for duplicates, so pushing the same register twice stores two
        // references.
        Update update = new Update().push("riskRegisters", riskRegisterRef);
        mongoTemplate.updateMulti(query, update, SolutionBoard.class);
    }

    public void updateRiskRegisterForCollections(List<ObjectId> orgIds, RiskRegister riskRegister) {
        Query query = new Query(Criteria.where("_id").in(orgIds));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        DBRef riskRegisterRef = new DBRef(("riskRegister"), riskRegister.getId());
        Update update = new Update().push("riskRegisters", riskRegisterRef);
        mongoTemplate.updateMulti(query, update, WorkSpace.class);
    }

    public List<ItemSyncMapper> findBySessionBoardAndTenantAndArchive(String boardId, String tenant, boolean archive) {
        if (!(PropertyValidator.isValid(boardId) && PropertyValidator.isValid(tenant))) //validation
            return new LinkedList<>();
        if (!ObjectId.isValid(boardId))
            return new LinkedList<>();
        List<ItemSyncMapper> syncMappers = new LinkedList<>();
        final BasicDBObject matchStage = new BasicDBObject("$match",
                new BasicDBObject().append("sessionBoard.$id", new ObjectId(boardId))
                        .append("tenant", tenant).append("archive", archive)
                        .append("sprint" , new BasicDBObject("$exists", true))
        );
        BasicDBObject sprintLookup = DBUtils.createLookup("sprint", "sprint.$id", "_id", "sprint");
        // The lookup yields an array, and unwinding it turns sprint into the single object read
        // below.
        BasicDBObject unwindSprint = DBUtils.createUnWind("$sprint");
        BasicDBObject projectionStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("sprint._id", 1)
                        .append("sprint.jiraId", 1)
                        .append("team", 1)
                        .append("container", 1));

        List<DBObject> pipeline = Arrays.asList(matchStage, sprintLookup, unwindSprint, projectionStage);
        DBCollection coll = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));
        // allowDiskUse lets large pipelines use temporary files instead of failing on the memory
        // limit.
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor dbCursor = coll.aggregate(pipeline, aggregationOptions);) {
            while (dbCursor.hasNext()) {
                BasicDBObject object = (BasicDBObject) dbCursor.next();
                ItemSyncMapper syncMapper = new ItemSyncMapper();
                syncMapper.setId(DBUtils.getIdFromDBObject(object));
                if (PropertyValidator.isValid(object.get("sprint"))) {
                    BasicDBObject sprintObj = (BasicDBObject) object.get("sprint");
                    Sprint sprint = new Sprint();
                    sprint.setId(DBUtils.getIdFromDBObject(sprintObj));
                    sprint.setJiraId(sprintObj.getString("jiraId"));
                    syncMapper.setSprint(sprint);
            }
                if (PropertyValidator.isValid(object.get("team"))) {
                    Team team = new Team();
                    // After the projection, team and container are still raw references, so only
                    // their ids are copied.
                    DBRef teamRef = (DBRef) object.get("team");
                    team.setId(teamRef.getId().toString());
                    syncMapper.setTeam(team);
                }
                if (PropertyValidator.isValid(object.get("container"))) {
                    Container container = new Container();
                    DBRef containerRef = (DBRef) object.get("container");
                    container.setId(containerRef.getId().toString());
                    syncMapper.setContainer(container);
            }
                syncMappers.add(syncMapper);
                }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return syncMappers;
    }

    public void parseSyncMapperBySprintId(ResyncParamsVO syncUtils) {
        try {
            // The maps are built only once for each ResyncParamsVO, and later calls reuse them.
            if (syncUtils.syncMappersBySprintId == null)
            {
                syncUtils.syncMapper = findBySessionBoardAndTenantAndArchive(syncUtils.getBoardId(), syncUtils.session.getTenant(), false);
                syncUtils.syncMappersBySprintId = new HashMap<String, List<Integer>>();
                syncUtils.syncMappersByTeamId = new HashMap<String, List<Integer>>();
                for (int i = 0; i < syncUtils.syncMapper.size(); i++)
                {
                    // Only mappers that have both a sprint and a team are indexed, under the
                    // sprint's jiraId and the team id.
                    if(PropertyValidator.isValid(syncUtils.syncMapper.get(i).getSprint()) && PropertyValidator.isValid(syncUtils.syncMapper.get(i).getTeam())) {
                        String sid = syncUtils.syncMapper.get(i).getSprint().getJiraId();
                        String tid = syncUtils.syncMapper.get(i).getTeam().getId();
                        if (sid != null) {
                            if (!syncUtils.syncMappersBySprintId.containsKey(sid))
                                syncUtils.syncMappersBySprintId.put(sid, new ArrayList<Integer>());
                            // The maps hold positions in syncMapper, not the mappers themselves,
                            // so that list must not be reordered or filtered afterwards.
                            syncUtils.syncMappersBySprintId.get(sid).add(i);
                        }
                        if (tid != null) {
                            if (!syncUtils.syncMappersByTeamId.containsKey(tid))
                                syncUtils.syncMappersByTeamId.put(tid, new ArrayList<Integer>());
                            syncUtils.syncMappersByTeamId.get(tid).add(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // On failure all three fields become empty rather than null, so later calls do not
            // retry the lookup.
            syncUtils.syncMappersBySprintId = new HashMap<>();
            syncUtils.syncMappersByTeamId = new HashMap<>();
            syncUtils.syncMapper = new LinkedList<>();
        }
    }

    public Map<String, List<Item>> findAndMapItemsByParent(List<String> itemIds, String tenant) {
        if (!PropertyValidator.isValid(itemIds))
            return Collections.emptyMap();
        // Every id must be a valid ObjectId string, or the ObjectId constructor throws.
        List<ObjectId> parentIds = itemIds.stream().map(se -> new ObjectId(se)).collect(Collectors.toList());
        MatchOperation match = Aggregation.match(
                Criteria.where("parent.$id")
                        .in(parentIds)
                        .and("tenant")
                        .is(tenant));
        // Each group is one parent and holds only the _id and storyPoints of its children.
        GroupOperation group = Aggregation.group("parent.$id")
                .push(new BasicDBObject("_id", "$_id").append("storyPoints", "$storyPoints")).as("items");
        Aggregation aggregation = Aggregation.newAggregation(match, group);
        AggregationResults<BasicDBObject> results = mongoTemplate.aggregate(aggregation, "item", BasicDBObject.class);
        // The keys are parent id strings. Parents with no matching children have no entry in the
        // map.
        return results.getMappedResults().stream().collect(Collectors.toMap(row -> DBUtils.getIdFromDBObject(row), result -> {
            List<BasicDBObject> itemsList = (List<BasicDBObject>) result.get("items");
            return  itemsList.stream().map(dbObject -> {
               Item item = new Item();
               item.setId(DBUtils.getIdFromDBObject(dbObject));
               if (dbObject.get("storyPoints") != null) {
                   item.setStoryPoints(dbObject.getDouble("storyPoints"));
               }
               return item;
            }).collect(Collectors.toList());
        }));
    }

    @Override
    public Map calculateDataForFeatureDependenciesBySessions( ArrayList list){

        HashMap<String,Object> tableHash = new HashMap<String, Object>();
        HashMap<String,Object> itemsMap = new HashMap<String, Object>();
        HashMap<String,Object> sessionIdsMapByItemId = new HashMap<String,Object>();
        HashMap<String,Object> duplicateJiraDependenciesMap = new HashMap<String, Object>();

        for (int i=0; i<list.size(); i++){
            HashMap<String, Object> board = (HashMap<String, Object>)list.get(i);
            String boardId = (String)board.get("sessionId");
            List<Map> items = (List<Map>)board.get("items");

            for (int j=0; j<list.size(); j++){
                HashMap<String, Object> dependsOnBoard = (HashMap<String, Object>)list.get(j);
                String dependsOnBoardId = (String)dependsOnBoard.get("sessionId");
                // Every ordered pair of sessions starts at 0, so the result always holds n*n keys.
                // For sessions S1 and S2 these are S1-S1, S1-S2, S2-S1 and S2-S2.
                if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + dependsOnBoardId))){
                    tableHash.put(boardId + "-" + dependsOnBoardId , 0);
                }

                //Create Item map
                if(i == 0){
                    List<Map> dependsOnItems = (List<Map>)dependsOnBoard.get("items");
                    for (int ii=0; ii<dependsOnItems.size(); ii++){
                        HashMap<String, Object> item = (HashMap<String, Object>) dependsOnItems.get(ii);
                        itemsMap.put((String)item.get("id"), true);

                        String almId=null;
                        //Use the tfsId when present, otherwise the jiraId
                        if(PropertyValidator.isValid(item.get("tfsId"))){
                            almId = (String)item.get("tfsId");
                        }else if(PropertyValidator.isValid(item.get("jiraId"))){
                            almId = (String)item.get("jiraId");
                        }
                        //sessionIdsMapByItemId
                        if(PropertyValidator.isValid(almId)) {
                            if (!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
                                sessionIdsMapByItemId.put(almId, new ArrayList());
                            }
                            List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
                            // A session id is added each time the item appears, so an item listed
                            // twice gets its sessions listed twice and is counted twice below.
                            sessionsIds.add(dependsOnBoardId);
                            sessionIdsMapByItemId.put(almId, sessionsIds);
                        }
                    }
                }
            }

            for (int j=0; j<items.size(); j++){
                HashMap<String, Object> item = (HashMap<String, Object>)items.get(j);
                List<Map> itemLinks = (List<Map>)item.get("itemLinks");
                List<Map> jiraDependencies = (List<Map>)item.get("jiraDependencies");

                if(PropertyValidator.isValid(itemLinks)) {
                    for (int ii = 0; ii < itemLinks.size(); ii++) {
                        HashMap itemLink = (HashMap) itemLinks.get(ii);

                        //itemLinks is set for duplicate check.
                        if(PropertyValidator.isValid(itemLink.get("almLinkId"))){
                            // The almLinkId values share this map with the dependency keys below,
                            // so an item link whose almLinkId equals a dependency key also stops
                            // that dependency from being counted.
                            if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
                                //duplicate itemlink Exists.
                                continue;
                            }else{
                                duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
                            }
                        }

                        //Without a source session ID the link is counted within the board itself.
                        if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
                            if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId))) {
                                tableHash.put(boardId + "-" + boardId, 0);
                            }
                            tableHash.put(boardId + "-" + boardId, (int) tableHash.get(boardId + "-" + boardId) + 1);
                        } else {
                            if (PropertyValidator.isValid(itemLink.get("sourceSessionId")) && PropertyValidator.isValid(itemLink.get("targetSessionId"))) {
                                // A cross-session link is counted only when its target item
                                // belongs to one of the boards in the list.
                                if (PropertyValidator.isValid(itemsMap.get(itemLink.get("targetItemId")))){
                                    String sourceSessionId = (String) itemLink.get("sourceSessionId");
                                    String targetSessionId = (String) itemLink.get("targetSessionId");
                                    if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                        tableHash.put(sourceSessionId + "-" + targetSessionId, 0);
                                    }
                                    tableHash.put(sourceSessionId + "-" + targetSessionId, (int) tableHash.get(sourceSessionId + "-" + targetSessionId) + 1);
                                }
                            }
                        }
                    }
                }

                if(PropertyValidator.isValid(jiraDependencies)) {
                    for (int ii = 0; ii < jiraDependencies.size(); ii++) {
                        HashMap jiraDependency = (HashMap) jiraDependencies.get(ii);
                        String sourceAlmId=null;
                        String targetAlmId=null;
                        String key=null;
                        String key2=null;
                        if (PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && (PropertyValidator.isValid(jiraDependency.get("targetTFSItem")))) {
                            Map sourceTFSItem = (Map)jiraDependency.get("sourceTFSItem");
                            Map targetTFSItem = (Map)jiraDependency.get("targetTFSItem");
                            sourceAlmId = (String)sourceTFSItem.get("tfsId");
                            targetAlmId = (String)targetTFSItem.get("tfsId");
                            // TFS dependencies are keyed in both directions, so A-B and B-A are
                            // counted once between them.
                            key = sourceAlmId + "-" + targetAlmId;
                            key2 = targetAlmId + "-" + sourceAlmId;
                        }else if(PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))){
                            Map targetJiraIssue = (Map)jiraDependency.get("targetJiraIssue");
                            sourceAlmId = (String) targetJiraIssue.get("jiraParentId");
                            targetAlmId = (String) targetJiraIssue.get("jiraId");
                            // A Jira dependency is keyed by its own dependency id, so key and key2
                            // are the same.
                            key = (String) jiraDependency.get("jiraDependencyId");
                            key2 = key;
                        }

                        if(!PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) && !PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key2))){
                            List<String> sourceSessionIds = (List<String>)sessionIdsMapByItemId.get(sourceAlmId);
                            List<String> targetSessionsIds = (List<String>)sessionIdsMapByItemId.get(targetAlmId);

                            // Every session holding the source is paired with every session
                            // holding the target. A source in 2 sessions and a target in 3 adds 1
                            // to each of 6 cells.
                            if(PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
                                for (String sourceSessionId : sourceSessionIds){
                                    for (String targetSessionId : targetSessionsIds){
                                        if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                            tableHash.put(sourceSessionId + "-" + targetSessionId, 0);
                                        }
                                        tableHash.put(sourceSessionId + "-" + targetSessionId, (int) tableHash.get(sourceSessionId + "-" + targetSessionId) + 1);
                                    }
                                }
                            }
                            // Both keys are marked after the first count, so repeats of the
                            // dependency on later items or boards are skipped.
                            duplicateJiraDependenciesMap.put(key, true);
                            duplicateJiraDependenciesMap.put(key2, true);
                        }
                    }
                }
            }
        }
        return tableHash;
    }

	@Override
	public Map calculateDataForFeatureDependenciesByTeams(ArrayList boards) {
		HashMap<String, Object> tableHash = new HashMap<>();
		HashMap<String, Object> itemsMap = new HashMap<>();
		HashMap<String, Object> sessionIdsMapByItemId = new HashMap<>();
		HashMap<String, Object> duplicateJiraDependenciesMap = new HashMap<>();
		Map itemsTeamMapBySessionsIds = new HashMap<>();
		Map teamsBySessionId = new HashMap<>();
		
		for (int i= 0; i < boards.size() ; i++) {
			HashMap<String, Object> board = (HashMap) boards.get(i);
			
			String boardId = (String) board.get("sessionId");
			List<Map> items = (List<Map>) board.get("items");
			List<Map> teams = (List<Map>) board.get("teams");
			for (int subBoardIndex = 0; subBoardIndex < boards.size(); subBoardIndex++) {
				HashMap<String, Object> subBoard = (HashMap) boards.get(subBoardIndex);
				String boardId2 = (String) subBoard.get("sessionId");
				List<Map> subTeams = (List<Map>) subBoard.get("teams");
				teamsBySessionId.put(boardId2, subTeams);
				if(!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId2))) {
					Map teamMap = new HashMap();
					for (int t1 =0 ; t1 < teams.size() ; t1++) {
						String sTeamId = (String) teams.get(t1).get("id");
						for (int t2 =0 ; t2 < subTeams.size() ; t2++) {
							String tTeamId = (String) subTeams.get(t2).get("id");
							if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
								teamMap.put(sTeamId + "-" + tTeamId, 0);
							}
						}					
					}
					tableHash.put(boardId + "-" + boardId2, teamMap);
				}
				if(i == 0) {
					List<Map> items2 = (List<Map>) subBoard.get("items");
					// For Each item get session Id's
					for (int itemIndex = 0; itemIndex < items2.size(); itemIndex++) {
						HashMap<String, Object> item2 = (HashMap) items2.get(itemIndex);
						itemsMap.put((String) item2.get("id"), item2);
						String almId = null ;
						if(PropertyValidator.isValid( item2.get("tfsId"))) {
							almId = (String) item2.get("tfsId");
						}else if(PropertyValidator.isValid( item2.get("jiraId"))) {
							almId =(String) item2.get("jiraId");
						}
						
						if(PropertyValidator.isValid(almId)) {
							if(!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
								sessionIdsMapByItemId.put(almId, new ArrayList());	
							}
							List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
							sessionsIds.add(boardId2);
							sessionIdsMapByItemId.put(almId, sessionsIds);
							
							
							if(!PropertyValidator.isValid(itemsTeamMapBySessionsIds.get(boardId2))) {
								itemsTeamMapBySessionsIds.put(boardId2, new HashMap());	
							}
							Map itemMap = (Map) itemsTeamMapBySessionsIds.get(boardId2);
							List<Map> tCs = (List<Map>) item2.get("teamContainers");
							if(PropertyValidator.isValid(tCs)) {
								Map team = (Map) tCs.get(0).get("team");
								itemMap.put(almId, team.get("id"));
							}		
						}
					}
				}
			}

			// For Each item get further dependent item and increment dependency count for
			// team matrix
			for (int j = 0; j < items.size(); j++) {
				HashMap<String, Object> item = (HashMap) items.get(j);
				List<Map> sourceTCs = (List<Map>) item.get("teamContainers");
				List<Map> itemLinks = (List<Map>) item.get("itemLinks");
				List<Map> jiraDependencies = (List<Map>) item.get("jiraDependencies");
				if (PropertyValidator.isValid(sourceTCs) && PropertyValidator.isValid(sourceTCs.get(0))) {
					Map sourceTeam = (Map) sourceTCs.get(0).get("team");
					if (PropertyValidator.isValid(itemLinks)) {
						// For Item Links get target session id and check from bundal and increment the
						// dependance count in team matrix
						for (int linkIndex = 0; linkIndex < itemLinks.size(); linkIndex++) {
							HashMap itemLink = (HashMap) itemLinks.get(linkIndex);				
							if(PropertyValidator.isValid(itemLink.get("almLinkId"))) {
								if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
									continue;	
								}else {
									duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
								}
									
							}
							String targetItemId = null;
							if(PropertyValidator.isValid(itemLink.get("targetFeatureId"))) {
								targetItemId = (String) itemLink.get("targetFeatureId");
							}else if(PropertyValidator.isValid(itemLink.get("targetItemId"))) {
								targetItemId =(String) itemLink.get("targetItemId");
							}
							Map targetItem = (Map) itemsMap.get(targetItemId);
							if(PropertyValidator.isValid(targetItem)) {
								List<Map> targetTCs = (List<Map>) targetItem.get("teamContainers");
								if (PropertyValidator.isValid(targetTCs) && PropertyValidator.isValid(targetTCs.get(0))) {
									Map targetTeam = (Map) targetTCs.get(0).get("team");

									Map teamMatrix = null;
									if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
										teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
										if (!PropertyValidator.isValid(teamMatrix)) {
											creatTeamMatrixBySession(boardId, boardId, tableHash, teamsBySessionId);
											teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
										}
									} else if (PropertyValidator.isValid(itemLink.get("sourceSessionId"))
											&& PropertyValidator.isValid(itemLink.get("targetSessionId")) && PropertyValidator.isValid(itemsMap.get(itemLink.get("targetItemId")))) {
										String sourceSessionId = (String) itemLink.get("sourceSessionId");
										String targetSessionId = (String) itemLink.get("targetSessionId");
										teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
										if (!PropertyValidator.isValid(teamMatrix)) {
											creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash,
													teamsBySessionId);
											teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
										}
									}

									if (PropertyValidator.isValid(teamMatrix) && PropertyValidator.isValid(sourceTeam) && PropertyValidator.isValid(targetTeam)
											&& PropertyValidator.isValid(teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id")))) {

										teamMatrix.put(sourceTeam.get("id") + "-" + targetTeam.get("id"),
												(int) teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id")) + 1);

									}
								}
							}
						}
					}
				}

				// JIRA dependencies

				if (PropertyValidator.isValid(jiraDependencies)) {
					for (int jiraIndex = 0; jiraIndex < jiraDependencies.size(); jiraIndex++) {
						HashMap jiraDependency = (HashMap) jiraDependencies.get(jiraIndex);
						String sourceAlmId = null;		
						String targetAlmId = null;
						String key = null;
						String key2 = null;
						if(PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && PropertyValidator.isValid(jiraDependency.get("targetTFSItem"))) {
							Map sourceTFSItem = (Map) jiraDependency.get("sourceTFSItem");
							Map targetTFSItem = (Map) jiraDependency.get("targetTFSItem");
							sourceAlmId = (String) sourceTFSItem.get("tfsId");		
							targetAlmId = (String) targetTFSItem.get("tfsId");
							key = sourceAlmId + "-" +targetAlmId;
							key2 = targetAlmId + "-" +sourceAlmId;
						}else if(PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))){
							Map targetJiraIssue = (Map) jiraDependency.get("targetJiraIssue");
							sourceAlmId = (String) targetJiraIssue.get("jiraParentId");		
							targetAlmId = (String) targetJiraIssue.get("jiraId");
							key = (String)jiraDependency.get("jiraDependencyId");
							key2 = key;
						}
						
						if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) || PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key2))) {
							continue;	
						}
						
						List<String> sourceSessionIds = (List<String>) sessionIdsMapByItemId.get(sourceAlmId);
						List<String> targetSessionsIds =(List<String>) sessionIdsMapByItemId.get(targetAlmId);
						if(PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
							for (String sourceSessionId : sourceSessionIds) {
								Map sourceSessionMap = (Map) itemsTeamMapBySessionsIds.get(sourceSessionId);
								if(PropertyValidator.isValid(sourceSessionMap)) {
									String sourceTeamId = (String) sourceSessionMap.get(sourceAlmId);
									if(PropertyValidator.isValid(sourceTeamId)) {
										for (String targetSessionId : targetSessionsIds) {
											Map targetSessionMap = (Map) itemsTeamMapBySessionsIds.get(targetSessionId);
											if(PropertyValidator.isValid(targetSessionMap)) {
												String targetTeamId = (String) targetSessionMap.get(targetAlmId);
												if(PropertyValidator.isValid(targetTeamId)) {
													Map teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
													if (!PropertyValidator.isValid(teamMatrix)) {
														creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash,
																teamsBySessionId);
														teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
													}
													
													if(PropertyValidator.isValid(teamMatrix.get(sourceTeamId + "-" + targetTeamId))) {
														teamMatrix.put(sourceTeamId + "-" + targetTeamId,
																(int) teamMatrix.get(sourceTeamId + "-" + targetTeamId) + 1);
													}										
												}	
											}
										}
									}
								}
							}
						}
						duplicateJiraDependenciesMap.put(key, true);
						duplicateJiraDependenciesMap.put(key2, true);
					}
				}	
			}
		}
		return tableHash;
	}

	public void creatTeamMatrixBySession(String sourceSessionId, String targetSessionId, Map tableHash,
			Map teamsBySessionId) {
		List<Map> sourceTeams = (List<Map>) teamsBySessionId.get(sourceSessionId);
		List<Map> targetTeams = (List<Map>) teamsBySessionId.get(targetSessionId);
		Map teamMap = new HashMap();
		for (int t1 = 0; t1 < sourceTeams.size(); t1++) {
			String sTeamId = (String) sourceTeams.get(t1).get("id");
			for (int t2 = 0; t2 < targetTeams.size(); t2++) {
				String tTeamId = (String) targetTeams.get(t2).get("id");
				if (PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
					teamMap.put(sTeamId + "-" + tTeamId, 0);
				}
			}
		}
		tableHash.put(sourceSessionId + "-" + targetSessionId, teamMap);
	}

	@Override
	public Map calculateDataForFeatureDependenciesByFeatureTab(ArrayList links, ArrayList boards) throws Exception {
		HashMap<String, Object> tableHash = new HashMap<>();
		HashMap<String, Object> tableHashByBoards = new HashMap<>();
		HashMap<String, Object> tableHashByBoardsByTeams = new HashMap<>();
		
		for (int i= 0; i < boards.size() ; i++) {
			HashMap<String, Object> board = (HashMap) boards.get(i);
			String boardId = (String) board.get("sessionId");
			List<Map> teams = (List<Map>) board.get("teams");
			for (int j = 0; j < boards.size(); j++) {
				HashMap<String, Object> board2 = (HashMap) boards.get(j);
				String boardId2 = (String) board2.get("sessionId");
				List<Map> subTeams = (List<Map>) board2.get("teams");
				if(!PropertyValidator.isValid(tableHashByBoards.get(boardId + "-" + boardId2))) {
					tableHashByBoards.put(boardId + "-" + boardId2, 0);
				}
				
				if(!PropertyValidator.isValid(tableHashByBoardsByTeams.get(boardId + "-" + boardId2))) {
					Map teamMap = new HashMap();
					for (int t1 =0 ; t1 < teams.size() ; t1++) {
						String sTeamId = (String) teams.get(t1).get("id");
						for (int t2 =0 ; t2 < subTeams.size() ; t2++) {
							String tTeamId = (String) subTeams.get(t2).get("id");
							if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
								teamMap.put(sTeamId + "-" + tTeamId, 0);
							}
						}					
					}
					tableHashByBoardsByTeams.put(boardId + "-" + boardId2, teamMap);
				}
			}
		}
		
		
		for (int i= 0; i < links.size() ; i++) {
			HashMap<String, Object> dep = (HashMap) links.get(i);
			HashMap<String,Object> sBoard = (HashMap<String, Object>) dep.get("sBoard");
			HashMap<String,Object> sTeam = (HashMap<String, Object>) dep.get("sTeam");
			String sourceSessionId = null;
			String sTeamId = null;
			if(PropertyValidator.isValid(sBoard)) {
				sourceSessionId = (String) sBoard.get("sessionId");
			}
			if(PropertyValidator.isValid(sTeam)) {
				sTeamId = (String) sTeam.get("id");
			}
			
			HashMap<String,Object> tBoard = (HashMap<String, Object>) dep.get("tBoard");
			HashMap<String,Object> tTeam = (HashMap<String, Object>) dep.get("tTeam");
			String targetSessionId = null;
			String tTeamId = null;
			if(PropertyValidator.isValid(tBoard)) {
				targetSessionId = (String) tBoard.get("sessionId");
			}
			if(PropertyValidator.isValid(tTeam)) {
				tTeamId = (String) tTeam.get("id");
			}	
			
			
			if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId)) {
				
				if(!PropertyValidator.isValid(tableHashByBoards.get(sourceSessionId + "-" + targetSessionId))) {
					tableHashByBoards.put(sourceSessionId + "-" + targetSessionId, 0);
				}
				
				tableHashByBoards.put(sourceSessionId + "-" + targetSessionId, (Integer)tableHashByBoards.get(sourceSessionId + "-" + targetSessionId) + 1);
				
				if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
					Map teamMatrix = (Map)tableHashByBoardsByTeams.get(sourceSessionId + "-" + targetSessionId);
					if(PropertyValidator.isValid(teamMatrix)) {
						if(!PropertyValidator.isValid(teamMatrix.get(sTeamId + "-" + tTeamId))) {
							teamMatrix.put(sTeamId + "-" + tTeamId, 0);
						}
						teamMatrix.put(sTeamId + "-" + tTeamId, (Integer)teamMatrix.get(sTeamId + "-" + tTeamId) + 1);	
					}
				}
			}			
		}
		
		tableHash.put("data", tableHashByBoards);
		tableHash.put("dataByTeams", tableHashByBoardsByTeams);
		
		return tableHash;		
	}

	public int countByStatusIdAndRegister(List<String> ids, String statusId,String riskRegisterId) {
		int riskCount = 0;
		
		ArrayList<ObjectId> objectIds = new ArrayList<ObjectId>();
	
		for(String sid : ids) {
			objectIds.add(new ObjectId(sid));
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(objectIds).and("status.$id").is(new ObjectId(statusId)).and("riskRegister.$id").is(new ObjectId(riskRegisterId)));
		
		riskCount = (int) mongoTemplate.count(query, Risk.class);
		
		
		return riskCount;
		
	}

	@Override
	public void createDefaulBuckets() {
		List<IssueType> defaultList=new ArrayList<>();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("isDefault").is(true));
		if (PropertyValidator.isValid(UserContextUtil.getUserContext()))
			query.addCriteria(Criteria.where("tenant")
					.is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		query.fields().include("_id");
		query.fields().include("title");

		Long count=mongoTemplate.count(query,IssueType.class);

		if(!PropertyValidator.isValid(count)|| count<1) {
			defaultList.add(new IssueType(ObjectId.get().toString(),"(Global) Unparented Stories",true,true,true));
			defaultList.add(new IssueType(ObjectId.get().toString(),"(Global) Bugs",true,true,true));
			issueTypeRepository.save(defaultList);
		}
		
	}

	public void inlineSaveRisk(Map map) {
		String riskId = (String) map.get("riskId");
		String fieldToUpdate = (String) map.get("fieldToUpdate");
		
		Query query = new Query(Criteria.where("_id").is(riskId));
		
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

		Update update;

	    if(fieldToUpdate.equalsIgnoreCase("status")) {
			Map newValue = (Map) map.get("value");
			DBRef statusRef = new DBRef("status", newValue.get("id"));
			update = new Update().set(fieldToUpdate, statusRef);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("responsible")) {
			Map newValue = (Map) map.get("value");
			DBRef responsibleRef = new DBRef("user", newValue.get("id"));
			update = new Update().set(fieldToUpdate, responsibleRef);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("raisedDate")) {
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date raisedDate   = Date.from( instant);
			update = new Update().set(fieldToUpdate, raisedDate);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("resolutionDate")) {
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date resolutionDate   = Date.from( instant);
			update = new Update().set(fieldToUpdate, resolutionDate);    	
	    }else {
			 update = new Update().set(fieldToUpdate, map.get("value"));    	
	    } 
		mongoTemplate.updateFirst(query, update, Risk.class);
		
	}

	public void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date updatedOn ) {
		Query query = new Query(Criteria.where("_id").is(riskRegisterId));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
        Update update = new Update().set("updatedOn", updatedOn);    	
  
		mongoTemplate.updateFirst(query, update, RiskRegister.class);
	}

	public boolean updateRiskRegisterTitle(String riskRegisterId, String registerName) {
		try {
			Query query = new Query(Criteria.where("_id").is(riskRegisterId));
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
			
			Update update = new Update().set("registerName", registerName).set("updatedOn", new Date());
			
			mongoTemplate.updateFirst(query, update, RiskRegister.class);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error updating risk register title for ID: {}", riskRegisterId, e);
			return false;
		}
	}

	@Override
	public void updateSosReminderSent(String sosId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(sosId));
		
		Update update = new Update().set("reminderSent", true);
		mongoTemplate.updateFirst(query, update, "scrumOfScrums");
		
	}

	@Override
	public boolean checkFilterNameExists(String sessionId, String filterName) throws Exception {
	    Query query = new Query();
	    query.addCriteria(Criteria.where("sessionId").is(sessionId)
	        .and("filterName").is(filterName));
	    
	    return mongoTemplate.exists(query, "boardFilter");
	}

	@Override
	public List<BoardFilter> findDependencyFiltersBySessionAndUser(final String sessionId, final String userId) {
		final Query query = new Query();

		try {
			query.addCriteria(Criteria.where("type").is("dependency"));
			// The query is scoped to the logged-in user's tenant, so a user context must be
			// present.
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
			query.addCriteria(Criteria.where("sessionId").is(sessionId));
			// This matches shared filters (no userId) as well as the given user's own filters.
			Criteria userCriteria = new Criteria().orOperator(Criteria.where("userId").is(null),
					Criteria.where("userId").is(userId));
			query.addCriteria(userCriteria);
			return mongoTemplate.find(query, BoardFilter.class);
		} catch (Exception ex) {
			LOGGER.error("Error Finding Dependency Filters: {}", StringUtils.getTraceString(ex));
		}

		// Any failure is logged and yields null rather than an empty list, so callers must check
		// for null.
		return null;
	}

	@Override
	public List<Company> findActiveCompaines() {
		final Query query = new Query();
		// ne(true) also matches documents with no archive field, and ne(1) likewise keeps
		// documents with no rowStatus.
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("rowStatus").ne(1));
		// Active if expiryDate is set and not past, or expiryDate is null and nextPaymentDate is set and not past
				Date now = new Date();
				Criteria expiryActive = new Criteria().andOperator(Criteria.where("expiryDate").ne(null), Criteria.where("expiryDate").gte(now));
				Criteria nextPaymentActive = new Criteria().andOperator(Criteria.where("expiryDate").is(null), Criteria.where("nextPaymentDate").ne(null), Criteria.where("nextPaymentDate").gte(now));
				query.addCriteria(new Criteria().orOperator(expiryActive, nextPaymentActive));
		

		query.fields().include("_id");
		query.fields().include("name");
		query.fields().include("expiryDate");
		query.fields().include("nextPaymentDate");
		query.fields().include("tenant");

		return mongoTemplate.find(query, Company.class);
	}

	@Override
	public List<String> getActiveAlmAccounts(List companies) {
		// This is an unchecked cast, so every element must be a BaseEntity. Companies with no
		// tenant are dropped, and if no tenants remain, the in() criterion matches no accounts.
		List<Company> companyList = companies;
		List<String> tenantIds = companyList.stream()
				.map(BaseEntity::getTenant)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		final Query query = new Query();
		// Unlike the company query, is(false) excludes accounts whose archive field is missing.
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").in(tenantIds));
		query.fields().include("_id");

		List<AlmAccount> accounts = mongoTemplate.find(query, AlmAccount.class);
		
		// Only _id is loaded, so the returned ids are ObjectId hex strings.
		return accounts.stream().map(a -> a.getId().toString()).collect(Collectors.toList());
	}

	/**
	 * On every return path the map holds both "teams" and "containers" lists of id/title maps.
	 * Their order is undefined because they come from HashMap values.
	 */
	public Map<String, Object> fetchTeamsAndContainersFromSessions(final List<Session> sessions) throws Exception {
		Map<String, Object> result = new HashMap<>();
		
		if (sessions == null || sessions.isEmpty()) {
			result.put("teams", new ArrayList<>());
			result.put("containers", new ArrayList<>());
			return result;
		}
		
		// Collect the active session board ids and map each one to its session
		List<ObjectId> sessionBoardIds = new ArrayList<>();
		Map<String, Session> sessionMap = new HashMap<>();
		
		for (Session session : sessions) {
			if (session.getActiveSessionBoard() != null) {
				// A board id that is not a valid ObjectId string throws out of this method.
				sessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
				// If two sessions share an active board, the later session wins the mapping.
				sessionMap.put(session.getActiveSessionBoard(), session);
			}
		}
		
		// If no session board IDs found, return empty lists
		if (sessionBoardIds.isEmpty()) {
			result.put("teams", new ArrayList<>());
			result.put("containers", new ArrayList<>());
			return result;
		}
		
		// Query SessionBoard collection for documents with _id in sessionBoardIds
		Query query = new Query(Criteria.where("_id").in(sessionBoardIds));
		query.fields().include("teams").include("containers").include("_id");
		
		List<SessionBoard> sessionBoards = mongoTemplate.find(query, SessionBoard.class);
		
		// Map to store unique teams and containers
		Map<String, Map<String, Object>> uniqueTeams = new HashMap<>();
		Map<String, Map<String, Object>> uniqueContainers = new HashMap<>();
		
		// Iterate through all session boards
		for (SessionBoard board : sessionBoards) {
			// Extract teams
			if (board.getTeams() != null) {
				for (Team team : board.getTeams()) {
					if (team != null && team.getId() != null) {
						String teamId = team.getId().toString();
						// Teams are de-duplicated by id across all boards, and the first
						// occurrence's title is kept.
						if (!uniqueTeams.containsKey(teamId)) {
							Map<String, Object> teamMap = new HashMap<>();
							teamMap.put("id", teamId);
							teamMap.put("title", team.getTitle() != null ? team.getTitle() : "");
							uniqueTeams.put(teamId, teamMap);
						}
					}
				}
			}
			
			// Extract containers
			if (board.getContainers() != null) {
				// Get session info for this board's _id
				Session session = sessionMap.get(board.getId().toString());
				// A board with no matching session gives its containers an empty sessionId.
				String sessionId = session != null ? session.getId().toString() : "";
				String sessionTitle = session != null ? session.getTitle() : "";
				
				for (Container container : board.getContainers()) {
					if (container != null && container.getId() != null) {
						String containerId = container.getId().toString();
						// A container listed on several boards keeps the session of the first
						// board returned.
						if (!uniqueContainers.containsKey(containerId)) {
							Map<String, Object> containerMap = new HashMap<>();
							containerMap.put("id", containerId);
							containerMap.put("title", container.getTitle() != null ? container.getTitle() : "");
							containerMap.put("sessionId", sessionId);
							containerMap.put("sessionTitle", sessionTitle);
							uniqueContainers.put(containerId, containerMap);
						}
					}
				}
			}
		}
		
		// Convert maps to lists
		result.put("teams", new ArrayList<>(uniqueTeams.values()));
		result.put("containers", new ArrayList<>(uniqueContainers.values()));
		
		return result;
	}

	@Override
	public List<Status> findAllSolutionBoardStatus(List sessionIds, String solutionId) throws Exception {
		final Query query = new Query();
		
			// ne(null) excludes documents where jiraProjKey is missing as well as null.
			query.addCriteria(Criteria.where("jiraProjKey").ne(null));
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
	
			// Only Features and Epics are matched. Features come by session and Epics by solution,
			// so an empty sessionIds list returns Epics alone.
			Criteria orCriteria = new Criteria()
                .orOperator(
                    // Features: filter by sessionIds
                    new Criteria().andOperator(
                        Criteria.where("itemType").is("Feature"),
                        Criteria.where("sessionId").in(sessionIds)
                    ),
                    // Epics: filter by solutionId
                    new Criteria().andOperator(
                        Criteria.where("itemType").is("Epic"),
                        Criteria.where("solutionId").is(solutionId)
                    )
                );
			query.addCriteria(orCriteria);

		// Unlike the other lookups, query errors propagate to the caller.
		return mongoTemplate.find(query, Status.class);

	}

	@Override
	public Map<String, List<String>> findSolutionBoardWithAlmFilter(String id) {
		try {
			// An invalid id throws here and falls through to the catch, which returns an empty
			// map.
			BasicDBObject query = new BasicDBObject()
				.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
				.append("_id", new ObjectId(id));
			
			BasicDBObject fields = new BasicDBObject()
				.append("almFilters", 1)
				.append("_id", 1);

			DBObject dbObject = mongoTemplate.getCollection("solutionBoard").findOne(query, fields);
			
			Map<String, List<String>> result = new HashMap<>();
			List<String> almAccountIds = new ArrayList<>();
			List<String> jiraFilterKeys = new ArrayList<>();
			
			// If the board is missing or has no almFilters, both keys are returned with empty
			// lists.
			if (dbObject != null && dbObject.get("almFilters") != null) {
				BasicDBList almFilters = (BasicDBList) dbObject.get("almFilters");
				
				for (Object filterObj : almFilters) {
					BasicDBObject filter = (BasicDBObject) filterObj;
					
					// Only filters that have a jiraFilter are considered
					if (filter.get("jiraFilter") != null) {
						// Extract almAccount DBRef and get $id
						if (filter.get("almAccount") != null) {
							DBRef almAccountRef = (DBRef) filter.get("almAccount");
							String almAccountId = almAccountRef.getId().toString();
							// An account id and a project key are added independently, so the two
							// lists need not line up by index, and duplicates are kept.
							almAccountIds.add(almAccountId);
						}
						
						// Take the projectKey of the first featureLinkMapping, if any
						BasicDBObject jiraFilter = (BasicDBObject) filter.get("jiraFilter");
						if (jiraFilter.get("featureLinkMappings") != null) {
							BasicDBList featureLinkMappings = (BasicDBList) jiraFilter.get("featureLinkMappings");
							
							if (featureLinkMappings.size() > 0) {
								// Only the first feature link mapping's projectKey is used.
								BasicDBObject firstMapping = (BasicDBObject) featureLinkMappings.get(0);
								if (firstMapping.get("projectKey") != null) {
									String projectKey = firstMapping.getString("projectKey");
									jiraFilterKeys.add(projectKey);
								}
							}
						}
					}
				}
			}
			
			result.put("almAccountIds", almAccountIds);
			result.put("jiraFilterKeys", jiraFilterKeys);
			return result;
			
		} catch (Exception ex) {
			LOGGER.error("Error fetching solution board with almFilter: " + StringUtils.getTraceString(ex));
			// This map has neither key, unlike the success path, which always sets both.
			return new HashMap<>();
		}
	}

    /**
     * Each document is parsed; for each ref present, the referenced object's id is added to
     * refIds, which must not be null whenever refs is non-empty.
     */
    public List<DBObject> getByObjectId(
            List<Object> ids, Class<?> clazz, List<String> refs, Set<String> refIds) throws Exception {

        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(clazz)).find(query.getQueryObject());

        List<DBObject> result = new ArrayList<>();

        while (dbc.hasNext()) {
            DBObject dbo = dbc.next();

            // User documents have password, ALM credentials and preferences blanked before
            // parsing, so these fields are never returned.
            if (clazz.equals(User.class)) {

                dbo.put("password", null);
                dbo.put("almCredentials", null);
                dbo.put("userPreferences", null);
            }

            DBUtils.parseDocument(dbo);

            DBUtils.parseDbProperty(dbo, "conversations", true);
            DBUtils.parseDbProperty(dbo, "userCompanies", true);
            DBUtils.parseDbProperty(dbo, "workFlow", false);

            if (PropertyValidator.isValid(refs))
                for (String ref : refs) {
                    if (ref != null && dbo.containsField(ref)) {
                        DBUtils.parseDbProperty(dbo, ref, false);
                        // After parsing, the reference is expected to be a map carrying an id.
                        refIds.add((String) ((Map) dbo.get(ref)).get("id"));
                    }
                }

            // Nested Jira fields that carry only _id get it moved to id, with _id and
            // statusCategory cleared; fields that already have an id stay as they are.
            if (clazz.equals(ItemJiraDependency.class) && dbo.containsField("targetJiraIssue")) {

                Map issue = (Map) dbo.get("targetJiraIssue");
                Map fields = (Map) issue.get("fields");
                // Keys are copied so the loop walks a fixed list; only the inner field maps are
                // changed.
                List<String> keys = new ArrayList<>(fields.keySet());

                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    if (fields.get(key) != null && (fields.get(key) instanceof Map)) {

                        Map field = (Map) fields.get(key);

                        if (field != null && field.get("id") == null) {
                            field.put("id", field.get("_id"));
                            field.put("_id", null);
                            field.put("statusCategory", null);
                        }
                    }
                }
            }

            result.add(dbo);
        }

        return result;
    }

    /**
     * Returns Jira keys per filter id in batches and, when jiraIds is given, fills it with item id
     * to Jira id; with no user context the map is empty and jiraIds is untouched.
     */
    public Map<String, Object> findJiraItemsByFilter(String boardId, Collection filterIds, Map<String, String> jiraIds) {

        Map<String, Object> result = new HashMap<>();

        if (UserContextUtil.getUserContext() != null) {

            List<DBObject> pipe = new ArrayList<>();

            // Matches current-company items that are not archived (a missing flag also matches),
            // have a Jira id, belong to one of the filters, and reference the board through its
            // DBRef id.
            BasicDBObject where = new BasicDBObject();
            where.append("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
            where.append("archive", new BasicDBObject("$ne", true));
            where.append("jiraId", BasicDBObject.parse("{'$exists' : true}"));
            where.append("jiraFilter", new BasicDBObject("$in", filterIds));
            where.append("sessionBoards.$id", new BasicDBObject("$in", new ArrayList<ObjectId>() {
                {
                    // boardId must be a valid ObjectId string, or this throws.
                    add(new ObjectId(boardId));
                }
            }));

            pipe.add(new BasicDBObject("$match", where));

            // The id and filter are converted to strings so each result reads as a string map and
            // can be keyed by filter id.
            pipe.add(
                    BasicDBObject.parse(
                            "{ '$project': { 'id': { '$toString': '$_id' }, '_id':0, 'jiraKey' : '$jiraKey', 'jiraId':'$jiraId','jiraFilter':{'$toString':'$jiraFilter'} }  }"));

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

            AggregationOptions ao =
                    AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

            Cursor cursor = collection.aggregate(pipe, ao);


            while (cursor.hasNext()) {

                Map<String, String> map = (Map) cursor.next();
                List<List<String>> list = (List<List<String>>) result.get(map.get("jiraFilter"));

                if (jiraIds != null) {
                    jiraIds.put(map.get("id"), map.get("jiraId"));
                }

                if (list == null) {
                    list = new ArrayList<>();
                }

                // keys are grouped in batches of at most 100 per filter
                if (list.size() == 0
                        || list.get(list.size() - 1).size() == 100) {
                    // For example, 250 items of one filter give batches of 100, 100 and 50.
                    list.add(new ArrayList<>());
                }

                list.get(list.size() - 1).add(map.get("jiraKey"));

                result.put(map.get("jiraFilter"), list);
            }
        }


        return result;
    }

	private static BasicDBList parseKeyList(String keys) {
		Object parsed = BasicDBObject.parse("{'keys':['" + keys + "']}").get("keys");
		BasicDBList list = new BasicDBList();
		if (parsed instanceof List) {
			for (Object key : (List<?>) parsed) {
				if (!(key instanceof String)) {
					throw new IllegalArgumentException("Invalid field key list");
				}
				list.add(key);
			}
		}
		return list;
	}

	@Override
	public void removeEmptyCards(Collection parentIds, String cid,String tenant) {
		new Thread(() ->{
			findAndRemoveEmptyCards(parentIds,cid,tenant);
		}).start();		

	}

	@Override
	public Map<String, List<String[]>> findAndRemoveEmptyCards(Collection parentIds,String cid,String tenant) {
		Map<String, List<String[]>> keys = new HashMap<>();
		if(!PropertyValidator.isValid(cid) || !PropertyValidator.isValid(tenant)) {
			return null;
		}
		
		try {
			// Loads the parents themselves and their children in one query.
			List<Item> items = itemRepository.findByIdInOrParentIdInAndTeamContainersExists(parentIds, parentIds, true);
			Map<String, Integer> parentTCMap = new HashMap<>();
			Set<String> childTcs = new HashSet<>();
			// Maps each Feature's team container id to that Feature's position in items; only a
			// child's first team container counts as occupied.
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (!PropertyValidator.isValid(item.getTeamContainers())) {
					continue;
				}
				if (item.getType().equals(Item.Type.Feature.name())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						parentTCMap.put(tc.getId(), i);
					}
				}else {
					if (PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						childTcs.add(item.getTeamContainers().get(0).getId());
					}
				}
				
			}
			Set<String> parentTCsWithOutChild = Sets.difference(parentTCMap.keySet(), childTcs);
			
			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("sourceTeamContainerId");
			query.fields().include("targetTeamContainerId");
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// A parent team container linked on either side of any item link is kept.
			query.addCriteria(new Criteria().orOperator(Criteria.where("sourceTeamContainerId").in(parentTCsWithOutChild), Criteria.where("targetTeamContainerId").in(parentTCsWithOutChild)));
			
			List<ItemLink> links = mongoTemplate.find(query, ItemLink.class);
	
			Set<String> linkedTCs = new HashSet<>();
			for (ItemLink link : links) {
				linkedTCs.add(link.getSourceTeamContainerId());
				linkedTCs.add(link.getTargetTeamContainerId());
			}
			Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild, linkedTCs);
			
			Map<String, StringBuilder> itemToTCsMap = new HashMap<>();
			Set<ObjectId> itemIdsToUpdate = new HashSet<>();
			StringBuilder cases = new StringBuilder();
			for (String tcId : parentTCsWithOutDependencies) {
				Item item = items.get(parentTCMap.get(tcId));
				// Only items synced from TFS or Jira lose their empty team containers.
				if ((!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) || !PropertyValidator.isValid(item.getTeamContainers())) { // not sync do not remove empty board
					continue;
				}
				TeamContainer tc = null;
				
				if(PropertyValidator.isValid(item.getTeamContainers())) {
					int index = item.getTeamContainers().indexOf(new TeamContainer(tcId));
					if(index > -1 && index < item.getTeamContainers().size()) {
						tc = item.getTeamContainers().get(index);
					}
				}
				if (tc != null) {
					String itemId = item.getId();
					itemIdsToUpdate.add(new ObjectId(itemId));
					if(itemToTCsMap.get(itemId) == null) {
						itemToTCsMap.put(itemId, new StringBuilder());
					}
					if(itemToTCsMap.get(itemId).length() > 0) {
						itemToTCsMap.get(itemId).append(",");
					}
					// Builds a list such as ObjectId('a1'),ObjectId('b2') for use inside the $in
					// of the filter below.
					itemToTCsMap.get(itemId).append("ObjectId('")
					.append(tc.getId()).append("')");
					if (keys != null) {
						if (keys.get(itemId) == null) {
							keys.put(itemId, new ArrayList<>());
						}
						keys.get(item.getId()).add(new String[] { tc.getTeam().getId(), tc.getContainer().getId() });
					}
				}
			}
			if (itemIdsToUpdate.isEmpty()) {
				return null;
			}
			// One $switch branch per item, filtering out its empty team containers
			for(Map.Entry<String, StringBuilder> entry: itemToTCsMap.entrySet()) {
				String key = entry.getKey();
				StringBuilder val = entry.getValue();
				if(cases.length() > 0) {
					cases.append(",");
				}		
				// Each branch keeps the item's teamContainers whose $id is not in that item's
				// removal list.
				cases.append("{'case':{'$eq':['$_id',ObjectId('")
				.append(key)
						.append("')]},'then':{'$filter':{'input':'$teamContainers','cond':{'$not':{'$in':['$$this.$id',[")		
				.append(val.toString())
						.append("]]}}}}}");
				
			}
			if(cases.length() <= 0) {
				return null;
			}
			// Result looks like
			// {'teamContainers':{$switch:{branches:[...],default:'$teamContainers'}}}; the default
			// leaves any unmatched item's array unchanged.
			StringBuilder json = new StringBuilder("{");
			json.append("'teamContainers':{$switch:{branches:[")
					.append(cases.toString())
					.append("],default:'$teamContainers' } }");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

			// Disk use is allowed so a large match does not fail on the aggregation memory limit.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", itemIdsToUpdate);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			// Writes only the recomputed teamContainers back onto the same documents;
			// whenNotMatched discard means no new documents are created.
			DBObject merge = new BasicDBObject("$merge",
					BasicDBObject.parse("{into:'item',whenMatched:'merge',whenNotMatched:'discard'}"));

			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			// The $merge stage does the write on the server and returns no documents, so the
			// cursor is closed straight away.
			Cursor cursor = collection.aggregate(pipeline, ao);
			cursor.close();
			if (keys == null) {
				return null;
			}
			
			Gson gson = new Gson();
			HashMap<String, Object> response = new HashMap<>();
			Map<String, Object> metaMap = new HashMap<>();
			response.put("type", "Board");
			metaMap.put("event", "EMPTY_CELL");
			metaMap.put("type", "Board");
			response.put("metaMap", gson.toJson(metaMap));

			response.put("removedTcKeys", keys);

			// Notifies clients of the company that these board cells are now empty.
			PushSender.sendPushMsg(cid, gson.toJson(response));
			return keys;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Unlike the two methods above, exceptions here propagate to the caller.
	 */
	public void savePartialSatusInBacklog(HashMap<String, Object> push, ResyncParamsVO syncUtils,
			Map<String, Status> statusMap) {
		// With no caller payload, a fresh one is built and tagged as a status sync.
		if (push == null) {
			push = syncUtils.pushData(null, null);
			push.put("partialSyncing", "status");
		}
		push.put("isJira", true);
		push.put("cid", syncUtils.cid);
		if (syncUtils.syncId != null) {
			KendisUtils.pushProgressUpdates("ResyncProgress", syncUtils.syncId, 
					push, pushResponseRepository, true);
		}
		StringBuilder cases = new StringBuilder();
		Set<String> keys = syncUtils.backlogSatuses.keySet();
		List<ObjectId> oids = new ArrayList<>();
		for (String key : keys) {
			// Statuses missing from statusMap are skipped, as are issue ids with no mapped backlog
			// item id.
			if (statusMap != null && statusMap.get(key) != null) {
				Set<String> issueIds = syncUtils.backlogSatuses.get(key);
				if (issueIds != null) {
					for (String id : issueIds) {
						if(!syncUtils.backlogAlmIds.containsKey(id) || syncUtils.backlogAlmIds.get(id) == null)
							continue;
						oids.add(new ObjectId(syncUtils.backlogAlmIds.get(id)));
						if (cases.length() > 0)
							cases.append(",");
						cases.append("{case:{$eq:['$_id',ObjectId('").append(syncUtils.backlogAlmIds.get(id))
								.append("')]},then:ObjectId('").append(statusMap.get(key).getId()).append("')}");

					}
				}
			}
		}
		if (cases.length() > 0) {
			StringBuilder json = new StringBuilder();
			json.append("{");
			// Status is stored as a reference; only its $id changes per document, and the default
			// keeps the current id.
			json.append("'status.$ref':'status',");
			json.append("'status.$id':{$switch:{branches:[").append(cases.toString())
					.append("],default:'$status.$id' } }");
			if(syncUtils.filter != null && syncUtils.filter.getId() != null)
				json.append(",filterIds:{$setUnion:['$filterIds',['").append(syncUtils.filter.getId()).append("']]}");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", oids);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			DBObject merge = new BasicDBObject("$merge",
					BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			Cursor cursor = collection.aggregate(pipeline, ao);
			cursor.close();
		}
	}
}
