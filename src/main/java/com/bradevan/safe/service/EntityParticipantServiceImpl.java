/*
 * Keeps the users attached to an owner, identified by owner type plus owner id, as participant
 * rows scoped to the current tenant, and returns them as EntityUserDTO lists. Reads go through
 * loadRows, then orderedUserIds, then resolveUsers, which fetches every user in one query.
 * addParticipant and removeParticipant end by calling getParticipants, so callers always get the
 * refreshed list. Every lookup takes its tenant from KanbanContextUtil at call time.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.events.EntityParticipantChangedEvent;
import com.bradevan.safe.persistence.entity.EntityParticipant;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.EntityParticipantRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KanbanContextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.EntityUserDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class EntityParticipantServiceImpl implements EntityParticipantService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityParticipantServiceImpl.class);

    @Autowired
    private EntityParticipantRepository entityParticipantRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * An invalid owner type or id, or an owner with no rows, gives an empty list because loadRows
     * yields an empty list and resolveUsers then returns early.
     */
    @Override
    public List<EntityUserDTO> getParticipants(String ownerType, String ownerId) throws Exception {
        List<EntityParticipant> rows = loadRows(ownerType, ownerId);
        return resolveUsers(orderedUserIds(rows));
    }

    @Override
    public List<EntityUserDTO> addParticipant(String ownerType, String ownerId, String userId) throws Exception {
        if (!PropertyValidator.isValid(userId)) {
            throw new IllegalArgumentException("User id is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        EntityParticipant existing = entityParticipantRepository.findByOwnerTypeAndOwnerIdAndUserIdAndTenant(
                ownerType, ownerId, userId, tenant);

        // The save and the changed event, with its true flag, happen only when no row existed, so
        // adding a user who is already a participant publishes nothing.
        if (!PropertyValidator.isValid(existing)) {
            entityParticipantRepository.save(new EntityParticipant(ownerType, ownerId, userId));
            eventPublisher.publishEvent(new EntityParticipantChangedEvent(ownerType, ownerId, userId, true));
        }

        return getParticipants(ownerType, ownerId);
    }

    @Override
    public List<EntityUserDTO> removeParticipant(String ownerType, String ownerId, String userId) throws Exception {
        if (!PropertyValidator.isValid(userId)) {
            throw new IllegalArgumentException("User id is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        EntityParticipant existing = entityParticipantRepository.findByOwnerTypeAndOwnerIdAndUserIdAndTenant(
                ownerType, ownerId, userId, tenant);

        // Removing a user who has no row does nothing, and the current list is still returned.
        if (PropertyValidator.isValid(existing)) {
            entityParticipantRepository.delete(existing);
        }

        return getParticipants(ownerType, ownerId);
    }

    /**
     * Replaces the whole participant set: the owner's rows in the tenant are deleted first, then
     * the remaining ids are saved in one batch, and no event is published. An invalid owner type
     * or id returns without touching anything, and a null or empty userIds list leaves the owner
     * with no participants.
     */
    @Override
    public void setParticipants(String ownerType, String ownerId, List<String> userIds) throws Exception {
        if (!PropertyValidator.isValid(ownerType) || !PropertyValidator.isValid(ownerId)) {
            return;
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        List<EntityParticipant> existingRows =
                entityParticipantRepository.findByOwnerTypeAndOwnerIdAndTenant(ownerType, ownerId, tenant);
        if (PropertyValidator.isValid(existingRows)) {
            entityParticipantRepository.delete(existingRows);
        }

        if (PropertyValidator.isValid(userIds)) {
            Set<String> seen = new HashSet<>();
            List<EntityParticipant> toSave = new ArrayList<>();
            for (String userId : userIds) {
                // seen.add returns false for a repeat, so the input [u1, u2, u1] saves rows only
                // for u1 and u2.
                if (PropertyValidator.isValid(userId) && seen.add(userId)) {
                    toSave.add(new EntityParticipant(ownerType, ownerId, userId));
                }
            }
            if (!toSave.isEmpty()) {
                entityParticipantRepository.save(toSave);
            }
        }
    }

    /**
     * Maps each owner id to its distinct participant user ids using one tenant-scoped query for
     * all owners. Owners with no rows are absent from the map rather than mapped to an empty list,
     * and the LinkedHashMap keeps owners in the order their first row arrived.
     */
    @Override
    public Map<String, List<String>> getParticipantUserIdsForOwners(String ownerType, List<String> ownerIds)
            throws Exception {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (!PropertyValidator.isValid(ownerType) || !PropertyValidator.isValid(ownerIds)) {
            return result;
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        List<EntityParticipant> rows = entityParticipantRepository.findByOwnerTypeAndOwnerIdInAndTenant(
                ownerType, ownerIds, tenant);

        if (PropertyValidator.isValid(rows)) {
            for (EntityParticipant row : rows) {
                if (!result.containsKey(row.getOwnerId())) {
                    result.put(row.getOwnerId(), new ArrayList<>());
                }
                // The list contains check keeps each owner's ids unique, in first-seen order.
                if (PropertyValidator.isValid(row.getUserId()) && !result.get(row.getOwnerId()).contains(row.getUserId())) {
                    result.get(row.getOwnerId()).add(row.getUserId());
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty list rather than null for invalid keys or a missing result, so callers can
     * iterate without checks.
     */
    private List<EntityParticipant> loadRows(String ownerType, String ownerId) {
        if (!PropertyValidator.isValid(ownerType) || !PropertyValidator.isValid(ownerId)) {
            return new ArrayList<>();
        }
        String tenant = KanbanContextUtil.getCurrentTenant();
        List<EntityParticipant> rows =
                entityParticipantRepository.findByOwnerTypeAndOwnerIdAndTenant(ownerType, ownerId, tenant);
        return PropertyValidator.isValid(rows) ? rows : new ArrayList<>();
    }

    /**
     * Keeps the first occurrence of each valid user id in row order; rows for u2, u1, u2 give [u2,
     * u1].
     */
    private List<String> orderedUserIds(List<EntityParticipant> rows) {
        List<String> ids = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (EntityParticipant row : rows) {
            if (PropertyValidator.isValid(row.getUserId()) && seen.add(row.getUserId())) {
                ids.add(row.getUserId());
            }
        }
        return ids;
    }

    /**
     * Walks userIds rather than the query result, so the output follows the caller's order. Ids
     * with no matching user are dropped, so the list can be shorter than the input.
     */
    private List<EntityUserDTO> resolveUsers(List<String> userIds) {
        List<EntityUserDTO> participants = new ArrayList<>();
        if (!PropertyValidator.isValid(userIds)) {
            return participants;
        }

        Map<String, EntityUserDTO> userMap = new HashMap<>();
        List<User> users = userRepository.findByIdIn(userIds);
        if (PropertyValidator.isValid(users)) {
            for (User user : users) {
                userMap.put(user.getId(), EntityUserDTO.fromUser(user));
            }
        }

        for (String userId : userIds) {
            EntityUserDTO dto = userMap.get(userId);
            if (dto != null) {
                participants.add(dto);
            }
        }
        return participants;
    }
}
