/*
 * Scopes GridFS stores, reads and deletes to the caller's tenant, which is resolved on each call
 * from the security user context or, failing that, from an API-key tenant in the thread-local
 * context. Stores stamp metadata.tenant unless it is already set. find and findOne first search
 * with the tenant added, then fall back to files that have no tenant field, and delete removes
 * both kinds. Queries that already name metadata.tenant pass through unchanged, as do callers
 * flagged to skip tenants; with no tenant at all, reads return nothing and delete throws.
 */
package com.bradevan.safe.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSFile;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

/**
 * Tenant-aware wrapper for GridFsTemplate.
 * Automatically sets metadata.tenant on stores and adds metadata.tenant
 * to queries on finds and deletes.
 */
public class TenantAwareGridFsTemplate extends GridFsTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantAwareGridFsTemplate.class);
    /**
     * A separate named logger, so every tenant bypass, fallback and block can be routed apart from
     * the class's normal log output.
     */
    private static final Logger TENANT_BYPASS_LOGGER = LoggerFactory.getLogger("tenant_bypass");

    public TenantAwareGridFsTemplate(MongoDbFactory dbFactory, MongoConverter converter) {
        super(dbFactory, converter);
    }

    /**
     * Checks three sources in order: a skip-tenant flag on the security user (returns null), then
     * the "tenant" entry of that user's context map, then an "apiKeyTenant" entry in the
     * thread-local context. A null result can therefore mean either "skip" or "no tenant", so
     * callers recheck isSkipTenant to tell them apart.
     */
    private String resolveTenant() {
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            return null;
        }
        if (secureUser != null && secureUser.getUserContextDTO() != null) {
            return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        }
        if (PropertyValidator.isValid(UserContextDTO.getFromLocalThread())
                && PropertyValidator.isValid(UserContextDTO.getFromLocalThread().get("apiKeyTenant"))) {
            return String.valueOf(UserContextDTO.getFromLocalThread().get("apiKeyTenant"));
        }
        return null;
    }

    /**
     * Creates metadata when none is given and stamps the resolved tenant only if no tenant field
     * exists yet, so a tenant the caller supplied is kept as is. The passed object is modified in
     * place. With no tenant, the file is stored untagged and the bypass is logged.
     */
    private DBObject ensureTenantInMetadata(DBObject metadata) {
        if (metadata == null) {
            metadata = new BasicDBObject();
        }
        if (metadata.containsField("tenant")) {
            return metadata;
        }
        String tenant = resolveTenant();
        if (tenant != null) {
            metadata.put("tenant", tenant);
        } else {
            TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_store | metadata={}", metadata);
        }
        return metadata;
    }

    /**
     * Returns a new query with the tenant added, e.g. {filename:"a.pdf"} for tenant t1 becomes
     * {filename:"a.pdf", "metadata.tenant":"t1"}. Only the criteria, sort, skip and limit carry
     * over. Null tells the caller to handle the original itself, because either it already names a
     * tenant or no tenant could be resolved.
     */
    private Query buildTenantQuery(Query original) {
        if (original.getQueryObject().containsField("metadata.tenant")) {
            return null;
        }
        String tenant = resolveTenant();
        if (tenant != null) {
            // Copies the criteria so the caller's query object stays unchanged.
            BasicDBObject combined = new BasicDBObject(original.getQueryObject().toMap());
            combined.put("metadata.tenant", tenant);
            BasicQuery tenantQuery = new BasicQuery(combined);
            if (original.getSortObject() != null) {
                tenantQuery.setSortObject(original.getSortObject());
            }
            if (original.getSkip() > 0) {
                tenantQuery.skip(original.getSkip());
            }
            if (original.getLimit() > 0) {
                tenantQuery.limit(original.getLimit());
            }
            return tenantQuery;
        }
        // No tenant resolved — return null to fall back to original
        TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_query | query={}", original.getQueryObject());
        return null;
    }

    /**
     * Keeps the same criteria but matches only files with no metadata.tenant field at all, e.g.
     * {filename:"a.pdf", "metadata.tenant":{$exists:false}}; files tagged with any tenant are
     * excluded.
     */
    private Query buildLegacyQuery(Query original) {
        BasicDBObject combined = new BasicDBObject(original.getQueryObject().toMap());
        combined.put("metadata.tenant", new BasicDBObject("$exists", false));
        BasicQuery legacyQuery = new BasicQuery(combined);
        if (original.getSortObject() != null) {
            legacyQuery.setSortObject(original.getSortObject());
        }
        if (original.getSkip() > 0) {
            legacyQuery.skip(original.getSkip());
        }
        if (original.getLimit() > 0) {
            legacyQuery.limit(original.getLimit());
        }
        return legacyQuery;
    }

    /**
     * No metadata is given, so a fresh one holding just the tenant is stored.
     */
    public GridFSFile store(InputStream content, String filename) {
        DBObject metadata = ensureTenantInMetadata(null);
        return super.store(content, filename, metadata);
    }

    @Override
    public GridFSFile store(InputStream content, String filename, String contentType) {
        DBObject metadata = ensureTenantInMetadata(null);
        return super.store(content, filename, contentType, metadata);
    }

    @Override
    public GridFSFile store(InputStream content, String filename, DBObject metadata) {
        metadata = ensureTenantInMetadata(metadata);
        return super.store(content, filename, metadata);
    }

    @Override
    public GridFSFile store(InputStream content, String filename, String contentType, DBObject metadata) {
        metadata = ensureTenantInMetadata(metadata);
        return super.store(content, filename, contentType, metadata);
    }

    @Override
    public GridFSDBFile findOne(Query query) {
        // A tenant-tagged match always wins over an untagged one. Untagged files are searched only
        // when the tenant query finds nothing, and files of other tenants are never reached on
        // this path.
        Query tenantQuery = buildTenantQuery(query);
        if (tenantQuery != null) {
            GridFSDBFile result = super.findOne(tenantQuery);
            if (result != null) {
                return result;
            }
            // Fallback: try legacy files that have no tenant set
            TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_findOne_legacy_fallback | query={}", query.getQueryObject());
            return super.findOne(buildLegacyQuery(query));
        }
        // Query already scoped to a tenant, or tenant filtering skipped — use original query
        if (query.getQueryObject().containsField("metadata.tenant")) {
            return super.findOne(query);
        }
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            return super.findOne(query);
        }
        // No tenant context — block cross-tenant access
        TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_findOne_blocked | query={}", query.getQueryObject());
        // Returning null makes an unscoped lookup look like "not found" to callers.
        return null;
    }

    @Override
    public List<GridFSDBFile> find(Query query) {
        Query tenantQuery = buildTenantQuery(query);
        if (tenantQuery != null) {
            List<GridFSDBFile> results = super.find(tenantQuery);
            // Legacy results are not merged in: if even one tenant file matches, untagged matches
            // are left out.
            if (results != null && !results.isEmpty()) {
                return results;
            }
            // Fallback: try legacy files that have no tenant set
            TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_find_legacy_fallback | query={}", query.getQueryObject());
            return super.find(buildLegacyQuery(query));
        }
        // Query already scoped to a tenant, or tenant filtering skipped — use original query
        if (query.getQueryObject().containsField("metadata.tenant")) {
            return super.find(query);
        }
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            return super.find(query);
        }
        // No tenant context — block cross-tenant access
        TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_find_blocked | query={}", query.getQueryObject());
        // A blocked find yields an empty list, never null.
        return new ArrayList<>();
    }

    @Override
    public void delete(Query query) {
        Query tenantQuery = buildTenantQuery(query);
        // Unlike reads, delete always runs both passes, removing the caller's matching files and
        // also any untagged files with the same criteria.
        if (tenantQuery != null) {
            // Delete tenant-filtered files
            super.delete(tenantQuery);
            // Also delete matching files that have no tenant set
            BasicDBObject legacyCombined = new BasicDBObject(query.getQueryObject().toMap());
            legacyCombined.put("metadata.tenant", new BasicDBObject("$exists", false));
            BasicQuery legacyQuery = new BasicQuery(legacyCombined);
            TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_delete_legacy_cleanup | query={}", legacyQuery.getQueryObject());
            super.delete(legacyQuery);
            return;
        }
        // Query already scoped to a tenant, or tenant filtering skipped — use original query
        if (query.getQueryObject().containsField("metadata.tenant")) {
            super.delete(query);
            return;
        }
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser != null && secureUser.isSkipTenant()) {
            super.delete(query);
            return;
        }
        // No tenant context — block cross-tenant delete
        TENANT_BYPASS_LOGGER.warn("TENANT_BYPASS | type=gridfs_delete_blocked | query={}", query.getQueryObject());
        // Deletes fail with an exception when there is no tenant, whereas blocked reads just
        // return empty results.
        throw new KendisException("Tenant context is required for GridFS delete operation");
    }
}
