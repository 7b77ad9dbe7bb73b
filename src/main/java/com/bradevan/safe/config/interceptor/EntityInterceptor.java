/*
 * Hooks into Spring Data MongoDB mapping events to record activity for entities marked with
 * GenerateLog. onApplicationEvent filters events before the inherited listener dispatches them to
 * the per-phase handlers; only before-save, after-save and after-delete add behaviour, and the
 * rest just pass to the parent. Before a save, the stored copy is loaded into the entity's oldSate
 * field and eventType is set. After the save, a background thread compares old and new state to
 * decide whether an active-sprint audit entry is written. Each save or delete also starts a thread
 * running EntityChangedLogger with the caller's Authentication, handed over explicitly because
 * SecurityContextHolder keeps its context per thread by default.
 */
package com.bradevan.safe.config.interceptor;

import com.google.gson.Gson;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.event.AfterConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterDeleteEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterLoadEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterSaveEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeDeleteEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeSaveEvent;
import org.springframework.data.mongodb.core.mapping.event.LoggingEventListener;
import org.springframework.data.mongodb.core.mapping.event.MongoMappingEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class EntityInterceptor extends LoggingEventListener {

    /**
     * The inherited listener routes an event to the matching on* method below only when this check
     * passes. The source must expose a writable suspendActivity field whose value is false, so
     * setting it to true on an entity silences logging for that operation. The class-level
     * GenerateLog test is waived for any event whose class name contains Delete.
     */
    @Override
    public void onApplicationEvent(MongoMappingEvent<?> event) {
        // only handle entities with the GenerateLog annotation (or delete events, which don't carry it)
        // whose suspendActivity property is false
        if ((event.getSource().getClass().isAnnotationPresent(GenerateLog.class) || event.getClass().getSimpleName().contains("Delete"))
                && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).isWritableProperty("suspendActivity")
                && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).getPropertyValue("suspendActivity").equals(false))
            super.onApplicationEvent(event);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityInterceptor.class);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private Gson gson;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public void onBeforeConvert(BeforeConvertEvent<Object> event) {
        super.onBeforeConvert(event);
    }

    /**
     * Runs after the entity has been converted to its DBObject but before it is written, so values
     * put on the DBObject go straight into the stored document without being set on the entity.
     */
    @Override
    public void onBeforeSave(BeforeSaveEvent<Object> event) {
        // Method to get the oldDocument (if any) and add it to the new object (entity provided with BeforeSaveEvent.getSource)
        // Also set the eventType based on existence of oldDocument
        setItemOldState(event.getSource(), null);

        // Add the compositeJiraId to an item object
        if (event.getSource() instanceof Item) {
            // genCompositeJiraId may return null; the key is then not added to the document rather
            // than being stored as null.
            String compositId = ((Item) event.getSource()).genCompositeJiraId();
            if (compositId != null) {
                event.getDBObject().put("compositeJiraId", compositId);
            }
        }
        // Add the compositeAlmId to a backlog item object
        if (event.getSource() instanceof BacklogItem) {
            String compositeAlmId = ((BacklogItem) event.getSource()).genCompositeAlmId();
            if (compositeAlmId != null) {
                event.getDBObject().put("compositeAlmId", compositeAlmId);
            }
        }

        // Called last, so the parent listener sees the document with the composite ids already
        // added.
        super.onBeforeSave(event);
    }

    @Override
    public void onAfterSave(AfterSaveEvent<Object> event) {

        ItemLog itemLog = new ItemLog();
        SecureUser secureUser = null;
        // Read on the request thread before any thread starts, because both worker threads below
        // need it; it is null when the save happens without an authenticated user.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        // Activity-Logging team based backlog move
        try {
            if (event.getSource() instanceof Item) {
                Item item = (Item) event.getSource();
                // oldSate was filled by setItemOldState during onBeforeSave of this same instance;
                // it is null for inserts or when no stored copy was found.
                Object oldState = item.getOldSate();
                Thread updateActiveSprintLog = new Thread(() -> {
                    try {
                        // set the new security context
                        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
                        ctx.setAuthentication(auth);
                        // Installed so repository calls in this thread run under the saving user;
                        // the finally block clears it so no context stays behind on the thread.
                        SecurityContextHolder.setContext(ctx);
                        // Activity logging for Item
                        // Fetch item from DB
                        Item dbItem = itemRepository.findById(item.getId());
                        // The item is reloaded from the database rather than taken from the event,
                        // and nothing is logged unless the reloaded item has a parent.
                        if (PropertyValidator.isValid(dbItem)
                                && PropertyValidator.isValid(dbItem.getParent())) {
                            // Both checks compare the reloaded item with the pre-save copy; a move
                            // is audited only when the sprint container differs and the item is
                            // not a new Jira or TFS item still waiting for its external key.
                            boolean isSprintChanged = isSprintChanged(dbItem, (Item) oldState);
                            boolean isNewJiraTfsItem = isNewAlmItem(dbItem, (Item) oldState);
                            // To check Item sprint is changed
                            // To ignore Newly created Jira/Tfs Item
                            if (isSprintChanged && !isNewJiraTfsItem) {
                                customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(dbItem);
                            }
                        }
                    } finally {
                        // remove security context after done.
                        SecurityContextHolder.clearContext();
                    }
                });
                // Thread based
                updateActiveSprintLog.start();
            }
        } catch (Exception ex) {
            // Only failures while creating or starting the thread land here; exceptions thrown
            // inside the thread's run body are not caught by this block.
            LOGGER.error(StringUtils.getTraceString(ex));
        }


        // activityBy stays unset when there is no authentication, when the principal is not a
        // SecureUser, or when the user context has no user entry.
        if (auth != null && auth.getPrincipal() instanceof SecureUser) {
            secureUser = (SecureUser) auth.getPrincipal();
            if (secureUser.getUserContextDTO() != null && secureUser.getUserContextDTO().getContextMap() != null && secureUser.getUserContextDTO().getContextMap().get("user") != null) {
                itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());
            }
        }

        // Create the Thread
        EntityChangedLogger entityChangedLogger = new EntityChangedLogger(event.getSource(), new Date(), "save", gson, itemLog, applicationContext, auth);
        // Started without joining, so the save returns before the change log is written.
        Thread t = new Thread(entityChangedLogger);
        t.start();

        super.onAfterSave(event);
    }

    @Override
    public void onAfterLoad(AfterLoadEvent<Object> event) {
        super.onAfterLoad(event);
    }

    @Override
    public void onAfterConvert(AfterConvertEvent<Object> event) {
        super.onAfterConvert(event);
    }

    @Override
    public void onAfterDelete(AfterDeleteEvent<Object> event) {
        // Make sure the @GenerateLog is present
        if (event.getType().isAnnotationPresent(GenerateLog.class)) {
            // Source of delete event is not present in the AfterDeleteEvent Object
            String id = event.getDBObject().get("id").toString();
            //Constructing a BaseEntity Object
            BaseEntity baseEntity = new BaseEntity();
            // EntityChangedLogger receives a BaseEntity carrying only the deleted document's id
            // and the delete event type, since AfterDeleteEvent carries no entity instance.
            baseEntity.setId(id);
            baseEntity.setEventType("delete");
            // Simple null check to avoid NULL pointer
            SecureUser secureUser = null;
            if (SecurityContextHolder.getContext().getAuthentication() != null
                    && SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
                secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            }

            ItemLog itemLog = new ItemLog();
            if (secureUser != null && secureUser.getUserContextDTO() != null && secureUser.getUserContextDTO().getContextMap() != null && secureUser.getUserContextDTO().getContextMap().get("user") != null) {
                itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());
            }
            // Read on the calling thread and passed to the logger thread, as in onAfterSave.
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();

            // Create the Thread
            EntityChangedLogger entityChangedLogger = new EntityChangedLogger(baseEntity, new Date(), "delete", gson, itemLog, applicationContext, auth);
            Thread t = new Thread(entityChangedLogger);
            t.start();
        }
        super.onAfterDelete(event);
    }

    @Override
    public void onBeforeDelete(BeforeDeleteEvent<Object> event) {
        super.onBeforeDelete(event);
    }

    /**
     * Prepares an entity for the after-save comparison by attaching its stored copy, and marks the
     * operation as an insert or an update depending on whether an id is already set.
     */
    private void setItemOldState(Object source, String eventType) {
        Object baseEntity = source;
        PropertyAccessor pa = PropertyAccessorFactory.forDirectFieldAccess(baseEntity);
        // Read by direct field access, so the entity class must declare fields named id, oldSate
        // and eventType; a null id is taken to mean the entity has not been stored yet.
        String entityId = (String) pa.getPropertyValue("id");
        if (entityId != null) {
            // Entity exist in DB, Fetch it. then add the fetched instance to the provided entity obejct (baseEntity)
            // set its property oldState with the value fetched from DB
            Object oldObj = mongoTemplate.findById(entityId, baseEntity.getClass());
            // findById returns null when the id is set but no document exists yet, so oldSate can
            // be null while eventType is still set to update.
            pa.setPropertyValue("oldSate", oldObj);
            // set the eventType as 'update' as it is an update operation
            if (eventType != null) {
                // The only caller passes null, so entities with an id always get update here.
                pa.setPropertyValue("eventType", eventType);
            } else {
                pa.setPropertyValue("eventType", "update");
            }
        } else {
            //Set eventType as 'save', as it is an insert operation because entity doesnt not exist in DB.
            pa.setPropertyValue("eventType", "save");
        }
    }

    /**
     * True for an item with no pre-save state that has team containers and is linked to a Jira
     * project without a Jira key, or else to a TFS project without a TFS id. For example, an
     * insert with jiraProjectKey set and jiraKey empty returns true from the first branch; once
     * the key is filled in on a later save, oldState exists and the result is false.
     */
    private boolean isNewAlmItem(Item item, Item oldState) {
        if (PropertyValidator.isValid(item)
                && !PropertyValidator.isValid(oldState)
                && PropertyValidator.isValid(item.getTeamContainers())) {
            if (PropertyValidator.isValid(item.getJiraProjectKey())
                    && !PropertyValidator.isValid(item.getJiraKey())) {
                return true;
            } else if (PropertyValidator.isValid(item.getTfsProject())
                    && !PropertyValidator.isValid(item.getTfsId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first team container of each state is compared, by container id. For example, old
     * first container id A and new B gives true, A and A gives false, and a container on just one
     * side gives true.
     */
    private boolean isSprintChanged(Item item, Item oldState) {
        // A new Item created with a team container counts as changed;
        // otherwise compare the first team container of the old and new state
        if (PropertyValidator.isValid(item)
                && !PropertyValidator.isValid(oldState)
                && PropertyValidator.isValid(item.getTeamContainers())) {
            return true;
        } else if (PropertyValidator.isValid(item)
                && PropertyValidator.isValid(oldState)) {
            List<TeamContainer> itemTeamContainers = item.getTeamContainers();
            List<TeamContainer> oldStateTeamContainers = oldState.getTeamContainers();
            Container itemContainer = null, oldStateContainer = null;
            if (PropertyValidator.isValid(itemTeamContainers)) {
                itemContainer = itemTeamContainers.get(0).getContainer();
            }
            if (PropertyValidator.isValid(oldStateTeamContainers)) {
                oldStateContainer = oldStateTeamContainers.get(0).getContainer();
            }
            // The && terms bind tighter than ||, so this is true exactly when one side has a
            // container and the other does not.
            if (PropertyValidator.isValid(itemContainer)
                    && !PropertyValidator.isValid(oldStateContainer)
                    || !PropertyValidator.isValid(itemContainer)
                    && PropertyValidator.isValid(oldStateContainer)) {
                return true;
            } else if (PropertyValidator.isValid(itemContainer)
                    && PropertyValidator.isValid(oldStateContainer)) {
                return !itemContainer.getId().equals(oldStateContainer.getId());
            }
        }
        // Reached when the item is invalid, when an insert has no team containers, or when neither
        // state has a container in its first team container.
        return false;
    }
}
