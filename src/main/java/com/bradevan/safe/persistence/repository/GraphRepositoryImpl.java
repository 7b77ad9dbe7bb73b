/*
 * Stores and reads canvas boards, nodes, links and templates as untyped maps in MongoDB
 * collections through MongoTemplate. Board, node and link queries are limited to one tenant. That
 * tenant is either passed in or read from the current user's company. The batch node and link
 * methods take a params map holding "boardId" and "items", write each item, then hand the same
 * params to the audit log service as a Created, Updated or Deleted entry. Those batch methods
 * catch any exception, log its trace and return what was gathered so far, or 0 for removals.
 * Templates are looked up by user id or document id only.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.WriteResult;
import com.bradevan.safe.service.GraphAuditLogService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class GraphRepositoryImpl implements GraphRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(String.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private GraphAuditLogService graphAuditLogService;

    /**
     * Reads the tenant of the current user's company from the user context. The update and remove
     * methods add it as a criterion, so they only touch documents of that tenant.
     */
    private static String currentTenant() {
        return UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    }

    @Override
    public List<Map> findAllBoards() {
        // Returns every document in canvasBoards, with no tenant criterion.
        return mongoTemplate.findAll(Map.class, "canvasBoards");
    }

    @Override
    public Map findBoardById(String id, String tenant) {
        // A null tenant falls back to the current user's company tenant, so callers may pass an
        // explicit tenant or null.
        if (tenant == null) {
            tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        }
        Query query = new Query();
        // The id must be a 24-digit hex string, because new ObjectId throws
        // IllegalArgumentException otherwise and this method does not catch it.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        return mongoTemplate.findOne(query, Map.class, "canvasBoards");
    }

    @Override
    public List<Map> findNodesByBoradId(String boardId, String tenant) {
        if (tenant == null) {
            tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        }
        Query query = new Query();
        // boardId is matched as the string given, while a board's own _id is queried as an
        // ObjectId.
        query.addCriteria(Criteria.where("boardId").is(boardId));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        return mongoTemplate.find(query, Map.class, "canvasNodes");
    }

    @Override
    public List<Map> findLinksByBoardId(String boardId, String tenant) {
        if (tenant == null) {
            tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("boardId").is(boardId));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        return mongoTemplate.find(query, Map.class, "canvasLinks");
    }

    @Override
    public void saveBoard(String board) {
        try {
            // Any exception from insert is logged and swallowed, so the caller gets no sign that
            // the board was not stored.
            mongoTemplate.insert(board, "canvasBoards");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public List<Map> saveNode(HashMap<String, Object> params) {
        List<Map> nodeIdList = new ArrayList<>();
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        try {
            // insert sets the generated _id on each node map in place, which is why
            // node.get("_id") can be read right after it.
            items.forEach(node -> {
                mongoTemplate.insert(node, "canvasNodes");
                Map nodeId = new HashMap();
                // Each result entry maps the item's key to its new id as text; for example, a node
                // with key -3 yields a one-entry map from -3 to that id.
                nodeId.put(node.get("key"), node.get("_id").toString());
                nodeIdList.add(nodeId);
            });
            // The same list is put back, now carrying the generated ids, so the audit entry
            // records them.
            params.put("items", items);
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Created);
        } catch (Exception e) {
            // If an insert fails partway, the nodes inserted before it stay stored, no audit entry
            // is written, and the ids gathered so far are returned.
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return nodeIdList;
    }

    @Override
    public List<Map> saveLink(HashMap<String, Object> params) {
        List<Map> linkIdList = new ArrayList<>();
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        try {
            items.forEach(link -> {
                mongoTemplate.insert(link, "canvasLinks");
                Map linkId = new HashMap();
                // Here the value stored is the _id object that insert put on the map, not its text
                // form as in saveNode.
                linkId.put(link.get("key"), link.get("_id"));
                linkIdList.add(linkId);
            });
            params.put("items", items);
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Created);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return linkIdList;
    }

    @Override
    public String saveTemplate(String boardId, Map template) {
        String id = null;
        try {
            mongoTemplate.insert(template, "canvasTemplate");
            // _id is read after insert to get the generated id. null is returned if the insert or
            // this read fails.
            id = template.get("_id").toString();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return id;
    }

    @Override
    public List<Map> findTemplatesByUserId(String userId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("userId").is(userId));
        // Templates are matched by userId alone, with no tenant criterion.
        return mongoTemplate.find(query, Map.class, "canvasTemplate");
    }

    @Override
    public Map findTemplateById(String id) {
        final Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(id));
        return mongoTemplate.findOne(query, Map.class, "canvasTemplate");
    }

    @Override
    public void saveAllNodes(HashMap<String, Object> params) {
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        try {
            // One insert call writes the whole list as a batch. Unlike saveNode, no ids are
            // returned to the caller.
            mongoTemplate.insert(items, "canvasNodes");
            params.put("items", items);
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Created);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

    }

    @Override
    public void saveAllLinks(HashMap<String, Object> params) {
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        try {
            mongoTemplate.insert(items, "canvasLinks");
            params.put("items", items);
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Created);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public String updateBoard(Map board) {
        Query query = new Query();
        // in with a single value matches just that id. The tenant criterion keeps the update
        // inside the current company's boards.
        query.addCriteria(Criteria.where("_id").in(board.get("_id").toString()));
        query.addCriteria(Criteria.where("tenant").is(currentTenant()));
        Update update = new Update();
        // Every field except tenant goes into a $set, so this method cannot move a board to
        // another tenant. Stored fields that are missing from the map are left unchanged.
        board.forEach((key, value) -> {
            if (!"tenant".equals(key)) {
                update.set(key.toString(), value);
            }
        });
        // By default findAndModify returns the document as it was before the update. It returns
        // null when no board of this tenant has the id.
        Map result = mongoTemplate.findAndModify(query, update, Map.class, "canvasBoards");

        return result.get("_id").toString();
    }

    @Override
    public List updateNode(HashMap<String, Object> params) {
        List updatedNodeIds = new ArrayList();
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        // The tenant is read once before the loop, so every item is filtered by the same tenant.
        final String tenant = currentTenant();
        try {
            items.forEach(node -> {
                // __gohashid is removed before the $set is built, so that field is never written
                // to the stored node.
                if (node.containsKey("__gohashid")) {
                    node.remove("__gohashid");
                }
                // Items whose _id fails PropertyValidator.isValid are skipped rather than
                // inserted.
                if (PropertyValidator.isValid(node.get("_id"))) {
                    Query query = new Query();
                    query.addCriteria(Criteria.where("_id").in(node.get("_id").toString()));
                    query.addCriteria(Criteria.where("tenant").is(tenant));
                    Update update = new Update();
                    node.forEach((key, value) -> {
                        if (!"tenant".equals(key)) {
                            update.set(key.toString(), value);
                        }
                    });
                    Map result = mongoTemplate.findAndModify(query, update, Map.class, "canvasNodes");
                    // A null result means no node of this tenant had that id, so the id is left
                    // out of the list. For example, three items where one id belongs to another
                    // tenant yield two ids.
                    if (PropertyValidator.isValid(result)) {
                        updatedNodeIds.add(result.get("_id").toString());
                    }
                }
            });
            // The audit entry sees the items with __gohashid already removed, because the loop
            // changed the item maps in place.
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Updated);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return updatedNodeIds;
    }

    @Override
    public List updateLink(HashMap<String, Object> params) {
        List updatedLinkIds = new ArrayList();
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        final String tenant = currentTenant();
        try {
            items.forEach(link -> {
                // Links are skipped only when the _id key is absent. Unlike updateNode, no
                // validity check is made on its value.
                if (link.containsKey("_id")) {
                    if (link.containsKey("__gohashid")) {
                        link.remove("__gohashid");
                    }
                    Query query = new Query();
                    query.addCriteria(Criteria.where("_id").in(link.get("_id").toString()));
                    query.addCriteria(Criteria.where("tenant").is(tenant));
                    Update update = new Update();
                    link.forEach((key, value) -> {
                        if (!"tenant".equals(key)) {
                            update.set(key.toString(), value);
                        }
                    });
                    Map result = mongoTemplate.findAndModify(query, update, Map.class, "canvasLinks");
                    if (PropertyValidator.isValid(result)) {
                        updatedLinkIds.add(result.get("_id").toString());
                    }
                }
            });
            // As in updateNode, an exception in any item stops the loop and skips the audit entry.
            // The ids updated before it are still returned.
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Updated);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return updatedLinkIds;
    }

    @Override
    public WriteResult removeBoard(String id) {
        final Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(id));
        query.addCriteria(Criteria.where("tenant").is(currentTenant()));
        return mongoTemplate.remove(query, "canvasBoards");
    }

    @Override
    public int removeNode(HashMap<String, Object> params) {
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");

        try {
            // Reading the tenant inside the try means a failure to get the user context is logged
            // and reported as 0.
            final String tenant = currentTenant();
            items.forEach(node -> {
                final Query query = new Query();
                // Each node is removed by its _id within the tenant, one remove call per item.
                query.addCriteria(Criteria.where("_id").in(node.get("_id")));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                mongoTemplate.remove(query, "canvasNodes");
            });
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Deleted);
            // 1 means the loop and the audit entry both completed. It is not a count of removed
            // documents.
            return 1;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return 0;
    }

    @Override
    public int removeLink(HashMap<String, Object> params) {
        final String boardId = (String) params.get("boardId");
        final List<Map> items = (List<Map>) params.get("items");
        try {
            final String tenant = currentTenant();
            items.forEach(link -> {
                final Query query = new Query();
                // Links are removed by key within the board and tenant, not by _id. Any link on
                // that board sharing the key is removed.
                query.addCriteria(Criteria.where("key").in(link.get("key")));
                query.addCriteria(Criteria.where("boardId").is(boardId));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                mongoTemplate.remove(query, "canvasLinks");
            });
            graphAuditLogService.saveAuditLog(params, GraphAuditLogService.LogActionType.Deleted);
            return 1;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // 0 is returned only after an exception. Links removed before it stay removed, and no
        // audit entry is written.
        return 0;
    }

    @Override
    public WriteResult removeTemplate(String boardId, String id) {
        final Query query = new Query();
        // Only the _id is matched; boardId plays no part in the query.
        query.addCriteria(Criteria.where("_id").in(id));
        return mongoTemplate.remove(query, "canvasTemplate");
    }
}
