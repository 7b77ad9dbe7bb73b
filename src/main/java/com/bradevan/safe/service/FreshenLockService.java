package com.bradevan.safe.service;

import com.bradevan.safe.ReadDbPropertiesPostInit;
import com.bradevan.safe.persistence.entity.FreshenLock;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Transient distributed mutex for the freshen pipeline backed by MongoDB.
 *
 * Uses findAndModify with an expiry guard so even if a node crashes the
 * lock self-clears once its TTL has passed.
 *
 * One document per lock key.
 */
@Service
public class FreshenLockService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FreshenLockService.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Try to acquire the freshen lock for the given key.
     *
     * @return owner token (nodeId:uuid) if lock acquired, null if already held and not expired
     */
    public String tryAcquire(String lockKey, long ttlMs) {
        Date now = new Date();
        // A fresh UUID per attempt makes every token unique, even for two attempts on the same
        // node, so release cannot free another attempt's lock.
        String owner = ReadDbPropertiesPostInit.nodeId + ":" + UUID.randomUUID().toString();
        // Example: now = 1000 ms with ttlMs = 30000 gives expiresAt = 31000. Because the query
        // uses strict lt, the lock can be taken again only when now is above 31000.
        Date expiresAt = new Date(now.getTime() + ttlMs);

        // Matches only an existing lock that has expired. If no document exists, the upsert
        // inserts one with _id = lockKey. If an unexpired document exists, the upsert's insert
        // collides on _id and raises DuplicateKeyException.
        Query q = new Query(Criteria.where("_id").is(lockKey).and("expiresAt").lt(now));
        Update u = new Update()
                .set("lockedBy", owner)
                .set("lockedAt", now)
                .set("expiresAt", expiresAt);
        // returnNew returns the document after the update, so lockedBy can be compared with this
        // attempt's owner.
        FindAndModifyOptions opts = new FindAndModifyOptions().upsert(true).returnNew(true);

        try {
            FreshenLock lock = mongoTemplate.findAndModify(q, u, opts, FreshenLock.class);
            if (lock != null && owner.equals(lock.getLockedBy())) {
                return owner;
            }
            return null; // someone else holds it and it hasn't expired
        } catch (DuplicateKeyException dup) {
            // The upsert collided with a lock document that has not expired; treat as lock busy
            return null;
        } catch (Exception e) {
            LOGGER.warn("[FreshenLock] acquire error for key={} — proceeding without cross-node lock: {}", lockKey, e.getMessage());
            // The owner is returned even though nothing was stored, so the caller runs. The later
            // release finds no matching document.
            return owner; // fail open
        }
    }

    /**
     * Release the lock. Only deletes if we own it.
     */
    public void release(String lockKey, String owner) {
        // A null owner comes from a failed acquire, so nothing is removed.
        if (owner == null) return;
        try {
            // Matching lockedBy as well as the key keeps this from deleting a lock that another
            // owner took after expiry.
            Query q = new Query(Criteria.where("_id").is(lockKey).and("lockedBy").is(owner));
            mongoTemplate.remove(q, FreshenLock.class);
        } catch (Exception e) {
            // Errors are only logged. The document then stays until expiresAt passes and a later
            // acquire overwrites it.
            LOGGER.warn("[FreshenLock] release error for key={}: {}", lockKey, e.getMessage());
        }
    }
}
