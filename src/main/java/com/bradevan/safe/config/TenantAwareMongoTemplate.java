/*
 * Wraps Spring's MongoTemplate so that reads, updates, removes, counts, aggregations and bulk
 * writes are narrowed to the current thread's tenant, and saves are refused when a base entity has
 * no tenant. The query-based overrides resolve a tenant from the thread's user context, checking a
 * skip flag first, then the context map's tenant, then an API-key tenant. They then add a tenant
 * criterion to the caller's Query, which is changed in place, or prepend a $match stage to a
 * rebuilt aggregation before handing off to the superclass. Entity classes and collection names in
 * the static sets are either left unfiltered or, when no tenant is found, only logged; other
 * unfiltered queries with no tenant throw the application exception. Multi-document removes and
 * updates pass an extra guard first, and the constructor swaps in a query mapper that turns id
 * lists in an $in on a reference into references.
 */
package com.bradevan.safe.config;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteResult;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.entity.AppAuditLog;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BlackListUserDomain;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.FreshenLock;
import com.bradevan.safe.persistence.entity.Invitation;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.ScheduleLock;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.SocketConnection;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.persistence.entity.Token;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.VatCountry;
import com.bradevan.safe.persistence.entity.WebhookForwardFailure;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOptions;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.core.convert.QueryMapper;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.util.ReflectionUtils;

/**
 * Custom MongoTemplate that automatically adds tenant to queries
 * Throws exceptions when tenant context is missing
 */
public class TenantAwareMongoTemplate extends MongoTemplate {

    /**
     * General error log, used by the remove and multi-update guards and when the aggregation
     * pipeline cannot be rebuilt.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantAwareMongoTemplate.class);
    /**
     * Separate named logger for every missing-tenant event: lenient bypasses, enforced throws and
     * saves without a tenant. These lines can therefore be routed apart from ordinary logs, and
     * each one carries the resolved application caller.
     */
    private static final Logger TENANT_BYPASS_LOGGER = LoggerFactory.getLogger("tenant_bypass");

    /**
     * Entities matched by exact class, so a subclass is not exempt. These skip tenant injection in
     * queries, findById, aggregations and save validation, and skip the remove guard. ActiveNode
     * and UserApiKey also appear in the remove set, but this set is checked first, so they are
     * never filtered at all.
     */
    private static final Set<Class<?>> TENANT_BYPASS_ENTITIES = new HashSet<>(Arrays.asList(
            User.class, Config.class, AppInitConfig.class, BlackListUserDomain.class,
            VatCountry.class, UserApiKey.class, KendisStats.class,
            Questionnaire.class, ActiveNode.class, Token.class,
            Counters.class, ALMFilter.class,
            ScheduleLock.class, FreshenLock.class, ThirdPartyAppConfig.class));

    // Entities where removes don't need tenant
    private static final Set<Class<?>> REMOVE_BYPASS_ENTITIES = new HashSet<>(Arrays.asList(
            JiraWebhookMappedData.class, TFSWebhookMappedData.class,
            ActiveNode.class, SocketConnection.class, Invitation.class,
            UserApiKey.class, Notification.class, ServerCache.class,
            PushResponse.class, ItemJiraDependency.class,
            ChangeStreamOldState.class, WebhookForwardFailure.class,
            AppAuditLog.class, Company.class, SAMLConfig.class));

    // Collections that bypass remove tenancy (accessed by collection name, not
    // entity class)
    private static final Set<String> REMOVE_BYPASS_COLLECTIONS = new HashSet<>(Arrays.asList(
            "canvasNodes", "canvasLinks"));

    // Collections where read/update/delete don't need tenant injection
    private static final Set<String> TENANT_BYPASS_COLLECTIONS = new HashSet<>(Arrays.asList(
            "canvasTemplate", "jiraWebhookMappedData", "tFSWebhookMappedData",
            "sessions"));

    /**
     * Requires a MongoConverter because the replacement query mapper is built from the same
     * converter the template uses.
     */
    public TenantAwareMongoTemplate(MongoDbFactory mongoDbFactory, MongoConverter mongoConverter) {
        // Must run before the reflection below, because the superclass constructor creates the
        // default mapper that is then overwritten.
        super(mongoDbFactory, mongoConverter);
        // Spring Data MongoDB 1.10 keeps the ids of an $in on a reference's id (sessionBoards.id) as plain ids, which
        // never match the stored DBRefs; they are mapped to references, as it does for a single id.
        Field queryMapper = ReflectionUtils.findField(MongoTemplate.class, "queryMapper");
        ReflectionUtils.makeAccessible(queryMapper);
        // The private queryMapper field is overwritten on this instance. Every query this template
        // maps then goes through the subclass, which differs from the default in only one case.
        ReflectionUtils.setField(queryMapper, this, new QueryMapper(mongoConverter) {
            @Override
            protected Object getMappedValue(QueryMapper.Field field, Object value) {
                // This branch applies only when the path is an association's id and the value is a
                // DBObject holding $in. The $in value is cast to a Collection and copied into a
                // list, then converted in one call. For example, {sessionBoards.id: {$in: [a, b]}}
                // becomes an $in over the references built for a and b. Any other operator on that
                // path, and every other field, takes the default mapping.
                if (field.isAssociation() && field.isIdField() && value instanceof DBObject && ((DBObject) value).containsField("$in")) {
                    return new BasicDBObject("$in", convertAssociation(new ArrayList<Object>((Collection<?>) ((DBObject) value).get("$in")), field));
                }
                // The default mapping applies to every value not caught above, including a single
                // id on the same reference path.
                return super.getMappedValue(field, value);
            }
        });
    }

    /**
     * Checks if any tenant context is available (Kendis request, API key, or skip
     * flag).
     */
    private boolean hasTenantContext() {
        // This check only answers whether some context exists; it never yields a tenant. The
        // remove and multi-update guards use it before addTenantCriteria builds the actual filter.
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            return true;
        }
        // User context with a context DTO
        if (secureUser != null && secureUser.getUserContextDTO() != null) {
            // Any DTO counts here even if its map lacks a tenant key. A request with a DTO but no
            // tenant therefore passes the guards, and later logs or throws inside
            // addTenantCriteria instead.
            return true;
        }
        // API key requests store tenant directly in UserContextDTO ThreadLocal
        if (PropertyValidator.isValid(UserContextDTO.getFromLocalThread()) &&
                PropertyValidator.isValid(UserContextDTO.getFromLocalThread().get("apiKeyTenant"))) {
            return true;
        }
        // Reached with no user, no skip flag, no DTO and no API-key tenant; the callers then throw
        // unless the target is whitelisted.
        return false;
    }

    /**
     * Adds tenant to query criteria if not already present.
     * Skips tenant-bypass entities (User, Config, etc.) that legitimately have no
     * tenant.
     * Skips skipTenant flag users (admin operations).
     * Throws exception if context is missing, unless the entity is in the remove
     * bypass set (then only logs).
     */
    private void addTenantCriteria(Query query, Class<?> entityClass) {
        // Skip tenant injection for entities that don't have/need tenant
        if (entityClass != null && TENANT_BYPASS_ENTITIES.contains(entityClass)) {
            // A null entity class is never exempt here. It falls through to context resolution
            // and, with no tenant, to the throwing path.
            return;
        }

        // Only a top-level tenant key counts. A caller-supplied tenant is kept as is, and reusing
        // a Query that already received a tenant keeps that first tenant. A tenant nested inside
        // $or or $and is not seen, so the injected criterion is added alongside it.
        if (query.getQueryObject().containsField("tenant")) {
            return;
        }

        // Admin skipTenant flag
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            // The skip flag outranks every tenant source, so a skip-flag user with a tenant in
            // context still gets an unfiltered query.
            return;
        }

        // Priority 1: Kendis request context (userContext.tenant)
        if (secureUser != null && secureUser.getUserContextDTO() != null &&
                PropertyValidator.isValid(secureUser.getUserContextDTO().getContextMap().get("tenant"))) {
            // The context map wins over the API-key tenant. For example, with map tenant t1 and
            // apiKeyTenant t2, the filter is tenant = t1. String.valueOf means the criterion
            // always holds a String.
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            // addCriteria mutates the caller's Query, so the tenant stays on it after this call
            // returns.
            query.addCriteria(Criteria.where("tenant").is(tenant));
            return;
        }

        // Priority 2: API key tenant
        if (PropertyValidator.isValid(UserContextDTO.getFromLocalThread()) &&
                PropertyValidator.isValid(UserContextDTO.getFromLocalThread().get("apiKeyTenant"))) {
            // Used only when the user context has no usable tenant, which is the case for API-key
            // requests.
            String tenant = String.valueOf(UserContextDTO.getFromLocalThread().get("apiKeyTenant"));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            return;
        }

        // The query is rendered before deciding between log and throw, so both paths record the
        // same text.
        String queryDetails = safeQueryString(query);
        // Despite its name, the remove set makes any operation routed here lenient, reads
        // included: with no tenant the query is logged and runs unfiltered.
        if (entityClass != null && REMOVE_BYPASS_ENTITIES.contains(entityClass)) {
            logTenantBypass("query", entityClass, queryDetails);
            return;
        }
        // No tenant context - enforce (throw exception)
        enforceTenantContext("query", entityClass, queryDetails);
    }

    /**
     * Adds tenant to query criteria using a collection name instead of entity class.
     * Determines whether to enforce (throw) or lenient (log-only) based on collection name.
     */
    private void addTenantCriteriaForCollection(Query query) {
        addTenantCriteriaForCollection(query, null);
    }

    private void addTenantCriteriaForCollection(Query query, String collectionName) {
        // Only collections named in the lenient or exempt sets change the outcome; a null name
        // falls through to context resolution. This path is used by the name-only overloads and by
        // calls whose entity class is Object or a driver type.
        if (collectionName != null && TENANT_BYPASS_COLLECTIONS.contains(collectionName)) {
            return;
        }

        // The same top-level tenant check as the entity path: a caller-supplied tenant is trusted
        // and left untouched.
        if (query.getQueryObject().containsField("tenant")) {
            return;
        }

        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            return;
        }

        // Tenant resolution follows the same order as addTenantCriteria: skip flag, then
        // context-map tenant, then API-key tenant.
        if (secureUser != null && secureUser.getUserContextDTO() != null &&
                PropertyValidator.isValid(secureUser.getUserContextDTO().getContextMap().get("tenant"))) {
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            return;
        }

        if (PropertyValidator.isValid(UserContextDTO.getFromLocalThread()) &&
                PropertyValidator.isValid(UserContextDTO.getFromLocalThread().get("apiKeyTenant"))) {
            String tenant = String.valueOf(UserContextDTO.getFromLocalThread().get("apiKeyTenant"));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            return;
        }

        String queryDetails = safeQueryString(query);
        // The canvas collections are logged and run unfiltered when no tenant is found; other
        // collections throw. A call that names the collection but passes a real entity class never
        // reaches this check.
        if (collectionName != null && REMOVE_BYPASS_COLLECTIONS.contains(collectionName)) {
            logTenantBypass("query", null, queryDetails);
            return;
        }
        enforceTenantContext("query", null, queryDetails);
    }

    /**
     * Guards remove operations: if query has no tenant criteria, no auth context
     * is available, and the entity/collection is not whitelisted, throw an
     * exception.
     */
    private void enforceRemoveSafety(Query query, Class<?> entityClass, String collectionName) {
        // This guard runs before any criterion is added, so it sees only what the caller wrote. A
        // caller-supplied tenant passes immediately.
        if (query.getQueryObject().containsField("tenant")) {
            return;
        }
        // Any context passes here, even one that addTenantCriteria will then reject for lacking a
        // tenant value.
        if (hasTenantContext()) {
            return;
        }
        // Either entity set exempts the remove. An exempt entity with no context is then removed
        // with no tenant filter, or with a logged bypass for the remove set.
        if (entityClass != null && (TENANT_BYPASS_ENTITIES.contains(entityClass) ||
                REMOVE_BYPASS_ENTITIES.contains(entityClass))) {
            return;
        }
        // Both collection sets exempt a remove by name, unlike the query path, where only one set
        // is lenient and the other skips injection entirely.
        if (collectionName != null && (REMOVE_BYPASS_COLLECTIONS.contains(collectionName)
                || TENANT_BYPASS_COLLECTIONS.contains(collectionName))) {
            return;
        }
        LOGGER.error("cannot remove without context :"
                + (collectionName != null ? collectionName : entityClass != null ? entityClass.toString() : "unknown"));
        // The message names the collection when one was given, otherwise the entity class,
        // otherwise unknown.
        throw new KendisException(
                "Cannot remove without tenant context: "
                        + (collectionName != null ? collectionName
                                : entityClass != null ? entityClass.toString() : "unknown"));
    }

    /**
     * Guards updateMulti operations: if query has no tenant criteria and no auth
     * context
     * is available, throw an exception to prevent cross-tenant mass updates.
     */
    private void enforceUpdateMultiSafety(Query query, Class<?> entityClass, String collectionName) {
        // A caller-supplied top-level tenant lets a multi-update through without any context.
        if (query.getQueryObject().containsField("tenant")) {
            return;
        }
        // This guard checks no bypass set. With no tenant key and no context, it throws for every
        // entity and collection, including those the query path would exempt.
        if (hasTenantContext()) {
            return;
        }
        LOGGER.error("cannot multi update without context :"
                + (collectionName != null ? collectionName : entityClass != null ? entityClass.toString() : "unknown"));
        // Thrown with no message; the collection or entity is only recorded in the error log line
        // above.
        throw new KendisException();
    }

    /**
     * Validates that tenant is set on BaseEntity objects before they are saved.
     * Entities in the bypass sets (User, Config, etc.) are exempt.
     */
    private void validateTenantOnSave(Object objectToSave) {
        // A null object passes through untouched, leaving any null handling to the superclass call
        // that follows.
        if (objectToSave == null) {
            return;
        }

        // The runtime class is used, so the exact class must be in a set; a subclass of an exempt
        // entity is still validated.
        Class<?> entityClass = objectToSave.getClass();

        // Skip validation for entities that legitimately don't have tenant
        if (TENANT_BYPASS_ENTITIES.contains(entityClass) || REMOVE_BYPASS_ENTITIES.contains(entityClass)) {
            // Objects in either entity set may be saved with no tenant.
            return;
        }

        // Skip for skipTenant flag users (admin operations)
        SecureUser secureUser = UserContextUtil.getUserContext();
        // Skip-flag users may save base entities without a tenant.
        if (secureUser != null && secureUser.isSkipTenant()) {
            return;
        }

        // For BaseEntity, check that tenant is set before save
        if (objectToSave instanceof BaseEntity) {
            // Only base entities are checked. Other objects, such as raw DBObjects or entities
            // outside that hierarchy, are saved with no tenant check.
            BaseEntity baseEntity = (BaseEntity) objectToSave;
            // The tenant is only checked, never filled in from context, so the caller must set it
            // before saving.
            if (baseEntity.getTenant() == null) {
                String caller = resolveCallerInfo();
                TENANT_BYPASS_LOGGER.warn(
                        "TENANT_MISSING_ON_SAVE | entity={} | caller={}",
                        entityClass.getSimpleName(), caller);
                // Thrown before the superclass call, so nothing is written for this object.
                throw new KendisException(
                        "Tenant is not set on entity " + entityClass.getSimpleName() + " before save. caller=" + caller);
            }
        }
    }

    // ==================== SAVE OVERRIDES ====================

    @Override
    public void save(Object objectToSave) {
        // Validation happens before the write, so a missing tenant throws and nothing reaches the
        // database.
        validateTenantOnSave(objectToSave);
        super.save(objectToSave);
    }

    @Override
    public void save(Object objectToSave, String collectionName) {
        // The collection name plays no part in validation; only the object's class and tenant
        // decide.
        validateTenantOnSave(objectToSave);
        super.save(objectToSave, collectionName);
    }

    // ==================== INSERT OVERRIDES ====================

    @Override
    public void insert(Object objectToSave) {
        validateTenantOnSave(objectToSave);
        super.insert(objectToSave);
    }

    @Override
    public void insert(Object objectToSave, String collectionName) {
        validateTenantOnSave(objectToSave);
        super.insert(objectToSave, collectionName);
    }

    @Override
    public void insertAll(Collection<? extends Object> objectsToSave) {
        // A null collection skips validation and is passed to the superclass as is.
        if (objectsToSave != null) {
            // Every element is checked before the superclass runs. One base entity without a
            // tenant throws, and none of the batch is inserted by this call.
            for (Object obj : objectsToSave) {
                validateTenantOnSave(obj);
            }
        }
        // The insert is reached only after the whole batch has passed validation.
        super.insertAll(objectsToSave);
    }

    // ==================== BULK OPERATIONS ====================

    @Override
    public BulkOperations bulkOps(BulkOperations.BulkMode mode, Class<?> entityType) {
        // The collection name is derived here so that both overloads share the wrapping below.
        return bulkOps(mode, entityType, getCollectionName(entityType));
    }

    @Override
    public BulkOperations bulkOps(BulkOperations.BulkMode mode, Class<?> entityType, String collectionName) {
        // The real bulk builder; the wrapper below only rewrites queries and checks documents
        // before queuing them here.
        BulkOperations delegate = super.bulkOps(mode, entityType, collectionName);
        Class<?> eType = entityType;
        // The anonymous class needs this instance to reach the private tenant helpers.
        TenantAwareMongoTemplate self = this;
        // Every builder method returns the wrapper rather than the delegate's result, so chained
        // calls stay tenant-filtered. Returning the delegate would let later queued operations
        // skip injection.
        return new BulkOperations() {
            // Filtering in the bulk builder is entity-based only: the collection name is never
            // consulted, so the collection sets have no effect here. Bulk removes and
            // multi-updates get only this injection, without the separate remove and multi-update
            // guards.
            private void addTenant(Query query) {
                self.addTenantCriteria(query, eType);
            }

            @Override
            public BulkOperations insert(Object document) {
                // Documents are checked as they are queued, so a missing tenant throws before
                // execute and nothing is sent.
                self.validateTenantOnSave(document);
                delegate.insert(document);
                return this;
            }

            @Override
            public BulkOperations insert(List<? extends Object> documents) {
                // The whole list is checked before any document is queued.
                for (Object doc : documents) {
                    self.validateTenantOnSave(doc);
                }
                delegate.insert(documents);
                return this;
            }

            @Override
            public BulkOperations updateOne(Query query, Update update) {
                // The Query is mutated before queuing, so the tenant criterion is part of the
                // operation the delegate stores.
                addTenant(query);
                delegate.updateOne(query, update);
                return this;
            }

            @Override
            public BulkOperations updateMulti(Query query, Update update) {
                addTenant(query);
                delegate.updateMulti(query, update);
                return this;
            }

            @Override
            public BulkOperations upsert(Query query, Update update) {
                addTenant(query);
                delegate.upsert(query, update);
                return this;
            }

            @Override
            public BulkOperations remove(Query query) {
                // With no context, a remove-set entity is logged and queued unfiltered; other
                // entities throw here, at queue time.
                addTenant(query);
                delegate.remove(query);
                return this;
            }

            @Override
            public BulkOperations remove(List<Query> queries) {
                for (Query q : queries) {
                    addTenant(q);
                }
                delegate.remove(queries);
                return this;
            }

            @Override
            public BulkWriteResult execute() {
                // Nothing is rewritten at execute, because every queued query was filtered when it
                // was added.
                return delegate.execute();
            }

            @Override
            public BulkOperations updateOne(List<Pair<Query, Update>> updates) {
                // Each pair's query is mutated in place; the update half is passed on unchanged.
                for (Pair<Query, Update> p : updates) {
                    addTenant(p.getFirst());
                }
                delegate.updateOne(updates);
                return this;
            }

            @Override
            public BulkOperations updateMulti(List<Pair<Query, Update>> updates) {
                for (Pair<Query, Update> p : updates) {
                    addTenant(p.getFirst());
                }
                delegate.updateMulti(updates);
                return this;
            }

            @Override
            public BulkOperations upsert(List<Pair<Query, Update>> updates) {
                for (Pair<Query, Update> p : updates) {
                    addTenant(p.getFirst());
                }
                delegate.upsert(updates);
                return this;
            }
        };
    }

    // ==================== READ OPERATIONS ====================

    @Override
    public <T> T findById(Object id, Class<T> entityClass) {
        // Exempt entities and driver or BSON types use the plain lookup by id, with no tenant
        // filter.
        if (entityClass != null && (TENANT_BYPASS_ENTITIES.contains(entityClass) || isFrameworkType(entityClass))) {
            return super.findById(id, entityClass);
        }
        // Other types are looked up with an id query plus tenant, so an id owned by another tenant
        // returns null rather than the document.
        Query query = new Query(Criteria.where("_id").is(id));
        addTenantCriteria(query, entityClass);
        // This calls super.findOne rather than this.findOne, because the tenant was already added
        // one line earlier.
        return super.findOne(query, entityClass);
    }

    @Override
    public <T> T findById(Object id, Class<T> entityClass, String collectionName) {
        // Same split as the single-argument overload; the collection name does not affect which
        // path is taken.
        if (entityClass != null && (TENANT_BYPASS_ENTITIES.contains(entityClass) || isFrameworkType(entityClass))) {
            return super.findById(id, entityClass, collectionName);
        }
        Query query = new Query(Criteria.where("_id").is(id));
        addTenantCriteria(query, entityClass);
        return super.findOne(query, entityClass, collectionName);
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass) {
        // find(query, entityClass) already calls addTenantCriteria, so just delegate
        return find(new Query(), entityClass);
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass, String collectionName) {
        // find(query, entityClass, collectionName) already calls
        // addTenantCriteria/ForCollection, so just delegate
        return find(new Query(), entityClass, collectionName);
    }

    @Override
    public <T> List<T> find(Query query, Class<T> entityClass) {
        // The caller's Query is mutated, so it carries the tenant after the call returns.
        addTenantCriteria(query, entityClass);
        return super.find(query, entityClass);
    }

    @Override
    public <T> List<T> find(Query query, Class<T> entityClass, String collectionName) {
        // Object and driver types carry no entity information, so the collection name decides
        // instead. For example, find(q, DBObject.class, "canvasTemplate") is exempt, while find(q,
        // DBObject.class, "canvasNodes") with no tenant only logs.
        if (entityClass == Object.class || isFrameworkType(entityClass)) {
            addTenantCriteriaForCollection(query, collectionName);
        } else {
            // A real entity class takes the entity path and ignores collectionName. A query on the
            // "sessions" collection mapped to an entity is therefore not exempt by name.
            addTenantCriteria(query, entityClass);
        }
        return super.find(query, entityClass, collectionName);
    }

    @Override
    public <T> T findOne(Query query, Class<T> entityClass) {
        addTenantCriteria(query, entityClass);
        return super.findOne(query, entityClass);
    }

    @Override
    public <T> T findOne(Query query, Class<T> entityClass, String collectionName) {
        // Same routing as find with a collection name: untyped results use the collection rules,
        // typed results use the entity rules.
        if (entityClass == Object.class || isFrameworkType(entityClass)) {
            addTenantCriteriaForCollection(query, collectionName);
        } else {
            addTenantCriteria(query, entityClass);
        }
        return super.findOne(query, entityClass, collectionName);
    }

    // ==================== FIND AND MODIFY / REMOVE ====================

    @Override
    public <T> T findAndModify(Query query, Update update, Class<T> entityClass) {
        addTenantCriteria(query, entityClass);
        return super.findAndModify(query, update, entityClass);
    }

    @Override
    public <T> T findAndModify(Query query, Update update, Class<T> entityClass, String collectionName) {
        // This overload always uses the entity rules, even for Object or driver types, so the
        // collection sets play no part here.
        addTenantCriteria(query, entityClass);
        return super.findAndModify(query, update, entityClass, collectionName);
    }

    @Override
    public <T> T findAndModify(Query query, Update update, FindAndModifyOptions options, Class<T> entityClass) {
        addTenantCriteria(query, entityClass);
        return super.findAndModify(query, update, options, entityClass);
    }

    @Override
    public <T> T findAndModify(Query query, Update update, FindAndModifyOptions options, Class<T> entityClass,
            String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.findAndModify(query, update, options, entityClass, collectionName);
    }

    @Override
    public <T> T findAndRemove(Query query, Class<T> entityClass) {
        // A find-and-remove is treated as a query, not a remove: it gets tenant injection but no
        // remove guard.
        addTenantCriteria(query, entityClass);
        return super.findAndRemove(query, entityClass);
    }

    @Override
    public <T> T findAndRemove(Query query, Class<T> entityClass, String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.findAndRemove(query, entityClass, collectionName);
    }

    @Override
    public <T> List<T> findAllAndRemove(Query query, Class<T> entityClass) {
        addTenantCriteria(query, entityClass);
        return super.findAllAndRemove(query, entityClass);
    }

    @Override
    public <T> List<T> findAllAndRemove(Query query, Class<T> entityClass, String collectionName) {
        // The typed and untyped variants are routed as in find; no remove guard runs for this
        // family.
        if (entityClass == Object.class || isFrameworkType(entityClass)) {
            addTenantCriteriaForCollection(query, collectionName);
        } else {
            addTenantCriteria(query, entityClass);
        }
        return super.findAllAndRemove(query, entityClass, collectionName);
    }

    @Override
    public <T> List<T> findAllAndRemove(Query query, String collectionName) {
        // Only the name is known, so only the collection sets decide between exemption, log and
        // throw.
        addTenantCriteriaForCollection(query, collectionName);
        return super.findAllAndRemove(query, collectionName);
    }

    // ==================== REMOVE OPERATIONS ====================

    @Override
    public WriteResult remove(Object object) {
        // A base entity is removed by id and tenant rather than by the object itself. An object
        // belonging to another tenant therefore matches nothing.
        if (object instanceof BaseEntity) {
            BaseEntity entity = (BaseEntity) object;
            // A null id is not checked here; it simply becomes an _id equal to null criterion.
            Query query = new Query(Criteria.where("_id").is(entity.getId()));
            addTenantCriteria(query, object.getClass());
            // The superclass overload taking a Query is called directly, so this path skips this
            // class's remove guard and relies only on the injected tenant.
            return super.remove(query, object.getClass());
        }
        // Objects outside the base-entity hierarchy are removed by the superclass with no tenant
        // filter.
        return super.remove(object);
    }

    @Override
    public WriteResult remove(Object object, String collectionName) {
        if (object instanceof BaseEntity) {
            BaseEntity entity = (BaseEntity) object;
            Query query = new Query(Criteria.where("_id").is(entity.getId()));
            addTenantCriteria(query, object.getClass());
            return super.remove(query, object.getClass(), collectionName);
        }
        return super.remove(object, collectionName);
    }

    @Override
    public WriteResult remove(Query query, Class<?> entityClass) {
        // The guard must run before injection, because it needs to see whether the caller itself
        // supplied a tenant.
        enforceRemoveSafety(query, entityClass, null);
        // Injection can still throw after the guard passes, for example when a DTO exists but
        // holds no tenant.
        addTenantCriteria(query, entityClass);
        return super.remove(query, entityClass);
    }

    @Override
    public WriteResult remove(Query query, Class<?> entityClass, String collectionName) {
        // The guard sees both the entity and the collection name, so either one's bypass set can
        // exempt the remove.
        enforceRemoveSafety(query, entityClass, collectionName);
        if (entityClass == Object.class || isFrameworkType(entityClass)) {
            addTenantCriteriaForCollection(query, collectionName);
        } else {
            addTenantCriteria(query, entityClass);
        }
        return super.remove(query, entityClass, collectionName);
    }

    @Override
    public WriteResult remove(Query query, String collectionName) {
        // Only the collection sets can exempt a remove when no entity class is given.
        enforceRemoveSafety(query, null, collectionName);
        addTenantCriteriaForCollection(query, collectionName);
        return super.remove(query, collectionName);
    }

    // ==================== UPDATE OPERATIONS ====================

    @Override
    public WriteResult updateFirst(Query query, Update update, Class<?> entityClass) {
        // updateFirst gets injection only; a single-document update has no extra guard.
        addTenantCriteria(query, entityClass);
        return super.updateFirst(query, update, entityClass);
    }

    @Override
    public WriteResult updateFirst(Query query, Update update, Class<?> entityClass, String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.updateFirst(query, update, entityClass, collectionName);
    }

    @Override
    public WriteResult updateFirst(Query query, Update update, String collectionName) {
        // Name-only updates follow the collection rules; for example, "sessions" is updated with
        // no tenant filter.
        addTenantCriteriaForCollection(query, collectionName);
        return super.updateFirst(query, update, collectionName);
    }

    @Override
    public WriteResult updateMulti(Query query, Update update, Class<?> entityClass) {
        // The multi-update guard runs first and checks no bypass set, so even an exempt entity
        // throws here when there is no tenant and no context.
        enforceUpdateMultiSafety(query, entityClass, null);
        addTenantCriteria(query, entityClass);
        return super.updateMulti(query, update, entityClass);
    }

    @Override
    public WriteResult updateMulti(Query query, Update update, Class<?> entityClass, String collectionName) {
        enforceUpdateMultiSafety(query, entityClass, collectionName);
        addTenantCriteria(query, entityClass);
        return super.updateMulti(query, update, entityClass, collectionName);
    }

    @Override
    public WriteResult updateMulti(Query query, Update update, String collectionName) {
        enforceUpdateMultiSafety(query, null, collectionName);
        addTenantCriteriaForCollection(query, collectionName);
        return super.updateMulti(query, update, collectionName);
    }

    @Override
    public WriteResult upsert(Query query, Update update, Class<?> entityClass) {
        // The tenant equality criterion in the query is also copied into any document the upsert
        // inserts, so new documents receive the tenant too.
        addTenantCriteria(query, entityClass);
        return super.upsert(query, update, entityClass);
    }

    @Override
    public WriteResult upsert(Query query, Update update, Class<?> entityClass, String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.upsert(query, update, entityClass, collectionName);
    }

    @Override
    public WriteResult upsert(Query query, Update update, String collectionName) {
        addTenantCriteriaForCollection(query, collectionName);
        return super.upsert(query, update, collectionName);
    }

    // ==================== COUNT / EXISTS ====================

    @Override
    public long count(Query query, Class<?> entityClass) {
        // Counts use the same rewriting as reads, so they include only the current tenant's
        // documents.
        addTenantCriteria(query, entityClass);
        return super.count(query, entityClass);
    }

    @Override
    public long count(Query query, Class<?> entityClass, String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.count(query, entityClass, collectionName);
    }

    @Override
    public long count(Query query, String collectionName) {
        addTenantCriteriaForCollection(query, collectionName);
        return super.count(query, collectionName);
    }

    @Override
    public boolean exists(Query query, Class<?> entityClass) {
        // An existence check answers only for the current tenant; another tenant's document does
        // not count.
        addTenantCriteria(query, entityClass);
        return super.exists(query, entityClass);
    }

    @Override
    public boolean exists(Query query, Class<?> entityClass, String collectionName) {
        addTenantCriteria(query, entityClass);
        return super.exists(query, entityClass, collectionName);
    }

    @Override
    public boolean exists(Query query, String collectionName) {
        // Name-only existence checks use the collection rules.
        addTenantCriteriaForCollection(query, collectionName);
        return super.exists(query, collectionName);
    }

    // ==================== AGGREGATION ====================

    @Override
    public <O> AggregationResults<O> aggregate(Aggregation aggregation, Class<?> inputType, Class<O> outputType) {
        // The aggregation is rebuilt before the superclass runs; the caller's object is not
        // changed.
        return super.aggregate(addTenantToAggregation(aggregation, inputType), inputType, outputType);
    }

    @Override
    public <O> AggregationResults<O> aggregate(Aggregation aggregation, String collectionName, Class<O> outputType) {
        // No inputType, so can't check bypass - call enforced path directly
        return super.aggregate(addTenantToAggregation(aggregation, null), collectionName, outputType);
    }

    @Override
    public <O> AggregationResults<O> aggregate(TypedAggregation<?> aggregation, Class<O> outputType) {
        // The input type comes from the typed aggregation itself, so entity bypass rules apply to
        // it.
        Class<?> inputType = aggregation.getInputType();
        Aggregation modified = addTenantToAggregation(aggregation, inputType);
        // Identity tells whether a stage was prepended. When nothing changed, the original is sent
        // through its own typed overload.
        if (modified == aggregation) {
            return super.aggregate(aggregation, outputType);
        }
        // The rebuilt pipeline is sent with its input type, which is the same type the original
        // carried.
        return super.aggregate(modified, inputType, outputType);
    }

    @Override
    public <O> AggregationResults<O> aggregate(TypedAggregation<?> aggregation, String collectionName,
            Class<O> outputType) {
        Class<?> inputType = aggregation.getInputType();
        Aggregation modified = addTenantToAggregation(aggregation, inputType);
        if (modified == aggregation) {
            return super.aggregate(aggregation, collectionName, outputType);
        }
        // The cast holds because the helper rebuilds a typed aggregation as typed when it adds a
        // stage.
        return super.aggregate((TypedAggregation<?>) modified, collectionName, outputType);
    }

    /**
     * Prepends a $match stage with tenant to aggregation pipelines.
     * Uses reflection to access private fields of the Aggregation class.
     * Throws exception if no tenant context is available, unless the input type
     * is in the remove bypass set (then logs and returns aggregation unchanged).
     */
    private Aggregation addTenantToAggregation(Aggregation aggregation, Class<?> inputType) {
        // Skip tenant injection for entities that don't have/need tenant
        if (inputType != null && TENANT_BYPASS_ENTITIES.contains(inputType)) {
            // Exempt input types run the pipeline exactly as given.
            return aggregation;
        }

        // Check for skipTenant flag (admin operations)
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            // Skip-flag users run the pipeline unfiltered, even if a tenant is present in their
            // context.
            return aggregation;
        }

        // Resolve tenant from any source
        String tenant = null;
        if (secureUser != null && secureUser.getUserContextDTO() != null &&
                PropertyValidator.isValid(secureUser.getUserContextDTO().getContextMap().get("tenant"))) {
            // The source order matches the query path: context-map tenant first, then the API-key
            // tenant.
            tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        } else if (PropertyValidator.isValid(UserContextDTO.getFromLocalThread()) &&
                PropertyValidator.isValid(UserContextDTO.getFromLocalThread().get("apiKeyTenant"))) {
            tenant = String.valueOf(UserContextDTO.getFromLocalThread().get("apiKeyTenant"));
        }

        // Reaching this point with no tenant means there is no skip flag and no tenant source.
        if (tenant == null) {
            // No tenant available - log for bypass entities, otherwise throw
            String aggDetails = safeToString(aggregation);
            // A null input type, as from the name-only overload, can never be lenient, so it
            // always throws here.
            if (inputType != null && REMOVE_BYPASS_ENTITIES.contains(inputType)) {
                logTenantBypass("aggregation", inputType, aggDetails);
            } else {
                enforceTenantContext("aggregation", inputType, aggDetails);
            }
            // Reached only for remove-set inputs, because enforceTenantContext always throws; the
            // pipeline then runs unfiltered.
            return aggregation;
        }

        try {
            // Aggregation exposes no way to add stages, so its private operations and options
            // fields are read by reflection.
            Field opsField = Aggregation.class.getDeclaredField("operations");
            opsField.setAccessible(true);

            @SuppressWarnings("unchecked")
            List<AggregationOperation> originalOps = (List<AggregationOperation>) opsField.get(aggregation);

            Field optionsField = Aggregation.class.getDeclaredField("options");
            optionsField.setAccessible(true);
            // The options, such as disk use or a cursor, are read so the rebuilt aggregation
            // behaves the same apart from the extra stage.
            AggregationOptions options = (AggregationOptions) optionsField.get(aggregation);

            List<AggregationOperation> newOps = new ArrayList<>();
            // The match goes first so that every later stage sees only this tenant's documents.
            // For example, [group] with tenant t1 becomes [match tenant=t1, group]. It is added
            // even when the pipeline already matches on tenant.
            newOps.add(Aggregation.match(Criteria.where("tenant").is(tenant)));
            newOps.addAll(originalOps);

            // The rebuilt aggregation keeps the original options, and a typed aggregation stays
            // typed with the same input type.
            if (aggregation instanceof TypedAggregation) {
                // A typed aggregation is rebuilt as typed so that the typed overloads above can
                // keep using it.
                return Aggregation.newAggregation(((TypedAggregation<?>) aggregation).getInputType(), newOps)
                        .withOptions(options);
            }
            return Aggregation.newAggregation(newOps).withOptions(options);

        } catch (Exception e) {
            // Any reflection failure ends the operation with an exception, so the pipeline is
            // never run without the filter.
            LOGGER.error("Could not add tenant to aggregation pipeline: {}", e.getMessage());
            throw new KendisException(
                    "Failed to enforce tenant context in aggregation");
        }
    }

    // ==================== HELPERS ====================

    /**
     * Returns true for internal framework types (MongoDB driver, BSON, etc.)
     * that are passed as entityClass in collection-level queries and should
     * not trigger entity-based tenant filtering.
     */
    private boolean isFrameworkType(Class<?> entityClass) {
        // A null class is not a framework type, so callers fall through to the entity rules.
        if (entityClass == null)
            return false;
        String name = entityClass.getName();
        // Any class from the driver or BSON packages counts, as does plain Object. These untyped
        // requests are routed by collection name instead of entity class.
        return name.startsWith("com.mongodb.") ||
                name.startsWith("org.bson.") ||
                entityClass == Object.class ||
                name.equals("com.mongodb.DBObject");
    }

    /**
     * Only logs; the operation goes on unfiltered after this returns.
     */
    private void logTenantBypass(String operationType, Class<?> entityClass, String queryDetails) {
        String entity = entityClass != null ? entityClass.getSimpleName() : "unknown";
        String caller = resolveCallerInfo();
        TENANT_BYPASS_LOGGER.warn(
                "TENANT_BYPASS | type={} | entity={} | caller={} | query={}",
                operationType, entity, caller, queryDetails);
    }

    /**
     * Always ends in an exception. The log line uses the same format as logTenantBypass, so
     * lenient and enforced events can be told apart only by whether the exception follows.
     */
    private void enforceTenantContext(String operationType, Class<?> entityClass, String queryDetails) {
        // Always log the bypass event
        String entity = entityClass != null ? entityClass.getSimpleName() : "unknown";
        String caller = resolveCallerInfo();
        // Logged before the throw so the event is recorded even if the caller swallows the
        // exception.
        TENANT_BYPASS_LOGGER.warn(
                "TENANT_BYPASS | type={} | entity={} | caller={} | query={}",
                operationType, entity, caller, queryDetails);
        // Throw exception when tenant context is missing
        throw new KendisException(
                "Tenant context is required but not available for " + operationType
                        + " on entity=" + entity + " caller=" + caller);
    }

    private String safeQueryString(Query query) {
        try {
            // Rendering can fail for a value that does not serialize. The text of the failure is
            // returned instead, so the log-or-throw path does not fail with a different exception.
            return query.getQueryObject().toString();
        } catch (Exception e) {
            return "query.toString() failed: " + e.getMessage();
        }
    }

    /**
     * Used for aggregations, whose toString may throw; a null renders as the word null.
     */
    private String safeToString(Object obj) {
        try {
            return obj != null ? obj.toString() : "null";
        } catch (Exception e) {
            return "toString() failed: " + e.getMessage();
        }
    }

    /**
     * Used only in log and exception text; it has no effect on filtering.
     */
    private String resolveCallerInfo() {
        // Resolve the application-level caller (skip Spring/MongoTemplate internals)
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The stack is scanned from the top down. The first frames, the stack-trace call itself
        // and this class's helpers, are passed over until an application frame is found.
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            // Application-package frames are kept unless they belong to this class, including the
            // anonymous bulk wrapper whose name contains it, or to a class whose name contains
            // MongoAspect.
            if (className.startsWith("com.bradevan.safe.") &&
                    !className.contains("TenantAwareMongoTemplate") &&
                    !className.contains("MongoAspect")) {
                // Formats the caller as the full class name, then the method and line, for example
                // Service.load:42 with the package in front.
                return className + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        // Returned when no application frame is on the stack, such as on a framework-only thread.
        return "unknown";
    }
}
