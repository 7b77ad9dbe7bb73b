/*
 * Stores free-text updates posted against an owner, identified by owner type plus owner id, and
 * returns them as EntityUpdateDTOs with their contributor users resolved. Each public method reads
 * or writes through EntityUpdateRepository, then calls resolveContributors to load every
 * referenced user in one query and mapContributors to turn each update's id list into DTOs.
 * Listing and lookups by update id are scoped to the tenant from KanbanContextUtil, so an id from
 * another tenant is treated as missing.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.EntityUpdate;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.EntityUpdateRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KanbanContextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.EntityUpdateDTO;
import com.bradevan.safe.vos.EntityUserDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EntityUpdateServiceImpl implements EntityUpdateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityUpdateServiceImpl.class);

    @Autowired
    private EntityUpdateRepository entityUpdateRepository;

    @Autowired
    private UserRepository userRepository;

    /**
     * Results come newest first, as ordered by the repository query. One shared user map serves
     * all updates, so twenty updates cost one user query, not twenty.
     */
    @Override
    public List<EntityUpdateDTO> getUpdates(String ownerType, String ownerId) throws Exception {
        List<EntityUpdateDTO> result = new ArrayList<>();
        if (!PropertyValidator.isValid(ownerType) || !PropertyValidator.isValid(ownerId)) {
            return result;
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        List<EntityUpdate> updates = entityUpdateRepository
                .findByOwnerTypeAndOwnerIdAndTenantOrderByCreatedOnDesc(ownerType, ownerId, tenant);

        if (!PropertyValidator.isValid(updates)) {
            return result;
        }

        Map<String, EntityUserDTO> userMap = resolveContributors(updates);
        for (EntityUpdate update : updates) {
            result.add(EntityUpdateDTO.fromEntity(update, mapContributors(update.getContributorUserIds(), userMap)));
        }
        return result;
    }

    @Override
    public EntityUpdateDTO saveUpdate(String ownerType, String ownerId, String title, String body, String sourceType,
            List<String> contributorUserIds) throws Exception {
        if (!PropertyValidator.isValid(ownerType) || !PropertyValidator.isValid(ownerId)) {
            throw new IllegalArgumentException("Owner type and id are required");
        }
        if (!PropertyValidator.isValid(body)) {
            throw new IllegalArgumentException("Update body is required");
        }

        EntityUpdate update = new EntityUpdate();
        update.setOwnerType(ownerType);
        update.setOwnerId(ownerId);
        update.setTitle(title);
        update.setBody(body);
        // Any source other than TRANSCRIPT, in any letter case and including null, is stored as
        // MANUAL.
        update.setSourceType(normalizeSource(sourceType));

        // Copies the caller's ids into a new list so that appending the author never changes the
        // argument.
        List<String> contributors = new ArrayList<>();
        if (PropertyValidator.isValid(contributorUserIds)) {
            contributors.addAll(contributorUserIds);
        }
        // The current user is appended unless already listed, so an update saved with no
        // contributor ids still names its author. With no current user the list can stay empty.
        User author = KanbanContextUtil.getCurrentUser();
        if (author != null && !contributors.contains(author.getId())) {
            contributors.add(author.getId());
        }
        update.setContributorUserIds(contributors);

        EntityUpdate saved = entityUpdateRepository.save(update);
        // Contributors are resolved from the saved entity rather than the input, so the DTO shows
        // what was persisted.
        Map<String, EntityUserDTO> userMap = resolveContributors(Collections.singletonList(saved));
        return EntityUpdateDTO.fromEntity(saved, mapContributors(saved.getContributorUserIds(), userMap));
    }

    @Override
    public EntityUpdateDTO updateUpdate(String updateId, String title, String body) throws Exception {
        if (!PropertyValidator.isValid(updateId)) {
            throw new IllegalArgumentException("Update id is required");
        }
        if (!PropertyValidator.isValid(body)) {
            throw new IllegalArgumentException("Update body is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        EntityUpdate update = entityUpdateRepository.findByIdAndTenant(updateId, tenant);
        if (!PropertyValidator.isValid(update)) {
            throw new IllegalArgumentException("Update not found: " + updateId);
        }

        // Only title and body change; owner, source type and contributors keep their stored
        // values. A null title is written as given, because only body is checked.
        update.setTitle(title);
        update.setBody(body);
        EntityUpdate saved = entityUpdateRepository.save(update);
        Map<String, EntityUserDTO> userMap = resolveContributors(Collections.singletonList(saved));
        return EntityUpdateDTO.fromEntity(saved, mapContributors(saved.getContributorUserIds(), userMap));
    }

    @Override
    public void deleteUpdate(String updateId) throws Exception {
        if (!PropertyValidator.isValid(updateId)) {
            throw new IllegalArgumentException("Update id is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        EntityUpdate update = entityUpdateRepository.findByIdAndTenant(updateId, tenant);
        // Deleting an id that is absent in the tenant does nothing and raises no error.
        if (PropertyValidator.isValid(update)) {
            entityUpdateRepository.delete(update);
        }
    }

    private String normalizeSource(String sourceType) {
        return "TRANSCRIPT".equalsIgnoreCase(sourceType) ? "TRANSCRIPT" : "MANUAL";
    }

    /**
     * Collects the distinct valid contributor ids across all updates and fetches them in one
     * findByIdIn call. The map is empty when no update lists any id.
     */
    private Map<String, EntityUserDTO> resolveContributors(List<EntityUpdate> updates) {
        Map<String, EntityUserDTO> userMap = new HashMap<>();
        List<String> userIds = new ArrayList<>();

        for (EntityUpdate update : updates) {
            if (PropertyValidator.isValid(update.getContributorUserIds())) {
                for (String userId : update.getContributorUserIds()) {
                    if (PropertyValidator.isValid(userId) && !userIds.contains(userId)) {
                        userIds.add(userId);
                    }
                }
            }
        }

        if (PropertyValidator.isValid(userIds)) {
            List<User> users = userRepository.findByIdIn(userIds);
            if (PropertyValidator.isValid(users)) {
                for (User user : users) {
                    userMap.put(user.getId(), EntityUserDTO.fromUser(user));
                }
            }
        }
        return userMap;
    }

    /**
     * Follows the update's stored id order and skips ids whose user was not found, so the list
     * never holds null entries.
     */
    private List<EntityUserDTO> mapContributors(List<String> userIds, Map<String, EntityUserDTO> userMap) {
        List<EntityUserDTO> contributors = new ArrayList<>();
        if (PropertyValidator.isValid(userIds)) {
            for (String userId : userIds) {
                EntityUserDTO dto = userMap.get(userId);
                if (dto != null) {
                    contributors.add(dto);
                }
            }
        }
        return contributors;
    }
}
