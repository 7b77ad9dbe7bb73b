/*
 * Manages status updates attached to an entity: it lists them with their authors filled in,
 * creates, edits and deletes them, and records a history event on create. Reads go through the
 * repository and then populateUsersInStatusUpdateList, which loads all authors in one query and
 * attaches a trimmed User to each update. Writes go through convertRequestToEntityObject, which
 * copies the request fields and takes the author from the Spring Security principal. Only create
 * then writes an EntityUpdateHistory entry, and a failure there is logged and swallowed.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.safe.dto.EntityUpdatesRequest;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.EntityUpdateHistory;
import com.bradevan.safe.persistence.entity.EntityUpdates;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.EntityUpdateHistoryRepository;
import com.bradevan.safe.persistence.repository.EntityUpdatesRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class EntityUpdatesServiceImpl implements EntityUpdatesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityUpdatesServiceImpl.class);
    private final EntityUpdatesRepository entityUpdatesRepository;
    private final UserRepository userRepository;
    private final EntityUpdateHistoryRepository entityUpdateHistoryRepository;
    private final MongoTemplate mongoTemplate;
    /**
     * Used only to turn the history changes map into a JSON string.
     */
    private final Gson gson = new Gson();

    EntityUpdatesServiceImpl(EntityUpdatesRepository entityUpdatesRepository, 
                            UserRepository userRepository,
                            EntityUpdateHistoryRepository entityUpdateHistoryRepository,
                            MongoTemplate mongoTemplate) {
        this.entityUpdatesRepository = entityUpdatesRepository;
        this.userRepository = userRepository;
        this.entityUpdateHistoryRepository = entityUpdateHistoryRepository;
        this.mongoTemplate = mongoTemplate;
    }

    @Override
    public List<EntityUpdates> findById(String id) throws Exception {
        // The id is matched against the entityId field, not the update's own id, so every update
        // for that entity comes back, most recently updated first.
        List<EntityUpdates> entityUpdatesList = entityUpdatesRepository.findAllByEntityIdOrderByUpdatedOnDesc(id);
        if(PropertyValidator.isValid(entityUpdatesList)) {
            populateUsersInStatusUpdateList(entityUpdatesList);
        }
        return entityUpdatesList;
    }

    /**
     * Collects the distinct author ids in a Set, loads them with one findByIdIn call and attaches
     * the matching User to each update in place. Updates with no author id, or whose author is not
     * found, are left without a user.
     */
    private void populateUsersInStatusUpdateList(List<EntityUpdates> entityUpdatesList) throws Exception {
        Set<String> userIds = new HashSet<>();
        for(EntityUpdates entityUpdates : entityUpdatesList) {
            if(PropertyValidator.isValid(entityUpdates.getUserId())) {
                userIds.add(entityUpdates.getUserId());
            }
        }
        Map<String, User> usersMap = new HashMap<>();
        if(PropertyValidator.isValid(userIds)) {
            List<User> users = userRepository.findByIdIn(userIds);
            usersMap = users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
        }
        for(EntityUpdates entityUpdates : entityUpdatesList) {
            if(PropertyValidator.isValid(entityUpdates.getUserId())) {
                User user = usersMap.get(entityUpdates.getUserId());
                if(PropertyValidator.isValid(user)) {
                    // These fields are cleared on the loaded User before it is attached, so the
                    // returned updates carry no companies, ALM credentials or preferences, and the
                    // picture path becomes whatever S3Utils.getSecureUrl returns for it.
                    user.setUserCompanies(null);
                    user.setAlmCredentials(null);
                    user.setUserPreferences(null);
                    user.setPicturePath(S3Utils.getSecureUrl(null, user.getPicturePath(), true));
                    entityUpdates.setUser(user);
                }
            }
        }
    }

    /**
     * Saves first and writes history second, so the history entry uses the persisted entity's
     * fields. A failed history write neither undoes nor fails the save.
     */
    @Override
    public EntityUpdates create(EntityUpdatesRequest entityUpdatesRequest) throws Exception {
        EntityUpdates statusUpdate = entityUpdatesRepository.save(convertRequestToEntityObject(entityUpdatesRequest));
        
        createStatusUpdateHistoryLog(statusUpdate);
        
        return statusUpdate;
    }

    /**
     * Builds an UPDATED activity event for the parent item, with a fixed BaseItem type, a JSON
     * changes string and a detail map copying the entity's id, key and description. It stamps the
     * actor's full name when the principal carries a user. Everything runs inside one try, so any
     * exception, including one from the security context, is logged and the caller carries on.
     */
    private void createStatusUpdateHistoryLog(EntityUpdates statusUpdate) {
        try {
            EntityUpdateHistory entityUpdateHistory = new EntityUpdateHistory();
            entityUpdateHistory.setEventTime(new Date());
            entityUpdateHistory.setItemId(statusUpdate.getEntityId());
            entityUpdateHistory.setItemType("BaseItem");
            entityUpdateHistory.setEventType(EnumActivityType.UPDATED.getCode());
            
            if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                if (PropertyValidator.isValid(user)) {
                    entityUpdateHistory.setActivityBy(user.getFullName());
                }
            }
            
            Map<String, Object> changes = new HashMap<>();
            changes.put("statusUpdate", "added");
            entityUpdateHistory.setChanges(gson.toJson(changes));
            
            Map<String, Object> detail = new HashMap<>();
            detail.put("entityId", statusUpdate.getEntityId());
            detail.put("entityType", "BaseItem");
            detail.put("entityKey", statusUpdate.getEntityKey());
            detail.put("description", statusUpdate.getDescription());
            entityUpdateHistory.setDetail(detail);
            entityUpdateHistory.setActivitySource("APP");
            
            // Prefer MongoTemplate; fall back to the history repository
            if (mongoTemplate != null) {
                mongoTemplate.save(entityUpdateHistory);
            } else if (entityUpdateHistoryRepository != null) {
                entityUpdateHistoryRepository.save(entityUpdateHistory);
            }
        } catch (Exception e) {
            // Don't fail the status update if history log fails
            LOGGER.error("Failed to create history log for status update: " + StringUtils.getTraceString(e));
        }
    }

    /**
     * Rebuilds the entity from the request and saves it whole. Fields the request does not supply
     * are not copied from the stored record, the author becomes the current user, and no history
     * entry is written.
     */
    @Override
    public EntityUpdates edit(EntityUpdatesRequest entityUpdatesRequest) throws Exception {
        return entityUpdatesRepository.save(convertRequestToEntityObject(entityUpdatesRequest));
    }

    @Override
    public void deleteById(String id) throws Exception {
        // Deletes by the update's own id, which is not the entity id that findById takes.
        entityUpdatesRepository.delete(id);
    }

    @Override
    public List<EntityUpdates> findByThemeIds(List<String> themeIds) throws Exception {
        // Loads updates for any of the given theme ids and fills in their authors the same way
        // findById does.
        List<EntityUpdates> entityUpdatesList = entityUpdatesRepository.findAllByThemeIdIn(themeIds);
        if(PropertyValidator.isValid(entityUpdatesList)) {
            populateUsersInStatusUpdateList(entityUpdatesList);
        }
        return entityUpdatesList;
    }

    /**
     * The id is copied only when valid, so a request without one yields a new record on save,
     * while a request with one targets that record. The author id comes from the "user" entry of
     * the SecureUser context map and stays unset for any other principal type.
     */
    private EntityUpdates convertRequestToEntityObject(EntityUpdatesRequest entityUpdatesRequest) throws Exception {
        EntityUpdates entityUpdates = new EntityUpdates();
        if(PropertyValidator.isValid(entityUpdatesRequest.getId())) {
            entityUpdates.setId(entityUpdatesRequest.getId());
        }
        entityUpdates.setEntityId(entityUpdatesRequest.getEntityId());
        entityUpdates.setDescription(entityUpdatesRequest.getDescription());
        entityUpdates.setEntityType(entityUpdatesRequest.getEntityType());
        entityUpdates.setEntityKey(entityUpdatesRequest.getEntityKey());
        entityUpdates.setParents(entityUpdatesRequest.getParents());
        entityUpdates.setThemeId(entityUpdatesRequest.getThemeId());
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            if (PropertyValidator.isValid(user)) {
                entityUpdates.setUserId(user.getId());
            }
        }
        return entityUpdates;
    }
}
