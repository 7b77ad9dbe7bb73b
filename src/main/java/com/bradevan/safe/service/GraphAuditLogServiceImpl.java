/*
 * Keeps an audit trail of board item changes in the MongoDB collection "canvasAuditLog".
 * saveAuditLog turns a batch of changed items into one log document stamped with a random id, the
 * time, the board and the author. getAuditLog pages those documents newest first by board, and
 * removeItemFromAuditLog removes one item from a log, deleting the log once it has no items left.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GraphAuditLogServiceImpl implements GraphAuditLogService{

    @Autowired
    private MongoTemplate mongoTemplate;

     @Autowired
     private CanvasBoardRepository canvasBoardRepository;


    @Override
    public HashMap<String, Object> saveAuditLog(HashMap<String, Object> requestParams, LogActionType actionType) {
        List<Map> items = new ArrayList<>();
        // When "ignoreLog" is true, the method returns null and writes nothing. A missing key or
        // false continues to the save.
        if (requestParams.containsKey("ignoreLog")) {
            Boolean ignoreLog = (Boolean)requestParams.get("ignoreLog");
            if (ignoreLog) 
              return null;
        }
        String boardId = (String) requestParams.get("boardId");
        List<Map> itemList = (List<Map>) requestParams.get("items");
        String externalUserName = (String) requestParams.get("externalUserName");


          // Each entry is added to the list before it is filled; it is the same reference, so the
          // later puts still appear in the saved log.
          itemList.forEach((item)->{
            HashMap<String, Object> entry = new HashMap<>();
            items.add(entry);

            // Created entries keep only key, _id, category and text, which are put even when
            // absent and then hold null, plus figure, from and to when present. Any other action
            // copies every key of the item.
            if (actionType == LogActionType.Created) {

                entry.put("key", item.get("key"));
                entry.put("_id", item.get("_id"));
                entry.put("category", item.get("category"));
                entry.put("text", item.get("text"));
                if (item.containsKey("figure"))
                    entry.put("figure", item.get("figure"));

                // For links

                if (item.containsKey("from"))
                    entry.put("from", item.get("from"));
                if (item.containsKey("to"))
                    entry.put("to", item.get("to"));

            } else {
                for (Object rawKey : item.keySet()) {
                    String key = (String) rawKey;
                    entry.put(key, item.get(key));
                }
            }
            
  
          });

        HashMap<String, Object> auditLog = new HashMap<>();
        Date createdOn = new Date();
        java.util.UUID id = java.util.UUID.randomUUID();

        auditLog.put("_id", id.toString());
        auditLog.put("event", actionType.toString());
        auditLog.put("items", items);
        // Stored as epoch milliseconds; getAuditLog sorts on this field.
        auditLog.put("createdOn", createdOn.getTime());
        auditLog.put("boardId", boardId);


        // Without an external user name, the author and tenant come from the logged-in user
        // context. Otherwise the tenant is read from the board, and the external name is stored
        // with createdByExternalUser set to true.
        if (externalUserName == null) {
            User user = UserContextUtil.getUserContext().getLoggedInUser();
            auditLog.put("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
            auditLog.put("createdBy", user.getId());
            auditLog.put("createdByExternalUser", false);
        }
        else {
            CanvasBoard board = canvasBoardRepository.findOne(boardId);
             auditLog.put("tenant", board.getTenant());
             auditLog.put("createdBy", externalUserName);
              auditLog.put("createdByExternalUser", true);
        }

        mongoTemplate.insert(auditLog, "canvasAuditLog");

        return auditLog;
    }

    @Override
    public List<Map> getAuditLog (HashMap<String, Object> requestParams) {
        String boardId = (String) requestParams.get("boardId");
        Number offset = (Number) requestParams.get("offset");
        Number limit = (Number) requestParams.get("limit");
        Query query = new Query();
        // PageRequest takes a page index, so "offset" counts pages, not rows: offset 2 with limit
        // 10 skips 20 logs and returns the next 10, newest first.
        query.with(new PageRequest(offset.intValue(), limit.intValue(), new Sort(Sort.Direction.DESC, "createdOn")));
        query.addCriteria(Criteria.where("boardId").is(boardId));
         List<Map> auditLogs = mongoTemplate.find(query, Map.class, "canvasAuditLog");

         return auditLogs;
    }

    @Override
    public Map removeItemFromAuditLog(HashMap<String, String> requestParams) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(requestParams.get("logId")));
        List<Map> auditLogs = mongoTemplate.find(query, Map.class, "canvasAuditLog");

        // Continues only when PropertyValidator accepts the result list; otherwise null is
        // returned without changes.
        if (PropertyValidator.isValid(auditLogs)) {
            Map log = auditLogs.get(0);
            ArrayList<Map> items = (ArrayList<Map>) log.get("items");
            int index = -1;
            for(int i = 0; i  < items.size(); i ++) {
                Map item = items.get(i);
                // Matches on each item's "_id" and stops at the first hit, so at most one item is
                // removed per call.
                if (item.get("_id").equals(requestParams.get("itemId"))) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                items.remove(index);
                // If items remain, the trimmed log is saved back. If the last item was removed,
                // the whole log document is deleted instead: a log holding one item disappears.
                if (items.size() > 0) {         
                    log.put("items", items);
    
                    mongoTemplate.save(log, "canvasAuditLog");
                    return null;
                }
                  query = new Query();
                  query.addCriteria(Criteria.where("_id").in(requestParams.get("logId")));
                  mongoTemplate.remove(query, "canvasAuditLog");

            }
        }
        // Every path returns null, so callers get no result from this method.
        return null;
    }
}
