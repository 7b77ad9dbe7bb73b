/*
 * Audits MongoDB entity changes by listening to Spring Data mapping events and passing selected
 * ones to the logging listener it extends. onApplicationEvent filters events first. Before a save,
 * the stored copy of the entity is loaded into its oldSate field, and the document gets a computed
 * compositeJiraKey. After a save, one background thread compares the reloaded item with that old
 * state to decide on a sprint audit entry, and another runs EntityChangedLogger with the acting
 * user's full name. After a delete of a GenerateLog type, only the id is logged the same way,
 * under action "delete".
 */
package com.bradevan.safe.config.interceptor;

import com.google.gson.Gson;
import com.bradevan.safe.annotations.GenerateLog;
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
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.context.SecurityContextHolder;

public class EntityInterceptor extends LoggingEventListener {

    @Override
    public void onApplicationEvent(MongoMappingEvent<?> event) {
        // An event reaches the parent listener only if its source class carries GenerateLog or the
        // event class name contains "Delete", and the source also has a writable suspendActivity
        // field whose value equals Boolean false. Sources without that field are dropped here,
        // because isWritableProperty short-circuits the chain before the value is read.
        if ((event.getSource().getClass().isAnnotationPresent(GenerateLog.class) || event.getClass().getSimpleName().contains("Delete"))
                && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).isWritableProperty("suspendActivity")
                && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).getPropertyValue("suspendActivity").equals(false)) {
            super.onApplicationEvent(event);
        }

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

    @Override
    public void onBeforeSave(BeforeSaveEvent<Object> event) {
        // This must run before the parent call and before onAfterSave, because onAfterSave reads
        // the oldSate value set here. With no eventType given, an entity that already has an id is
        // marked "update", and one without an id is marked "save".
        setItemOldState(event.getSource(), null);
        if(event.getSource() instanceof Item) {
            String compositId= getCompositeJiraKey((Item) event.getSource());
            // The key is written into the outgoing DBObject rather than the entity, so it is
            // stored even though the item is not given the field. A null key is stored when
            // getCompositeJiraKey finds too little data.
            event.getDBObject().put("compositeJiraKey", compositId);
        } 
        super.onBeforeSave(event);
    }

    @Async
    @Override
    public void onAfterSave(AfterSaveEvent<Object> event) {
        ItemLog itemLog = new ItemLog();
        SecureUser secureUser = null;
        try {
            if (event.getSource() instanceof Item) {
                Item item = (Item) event.getSource();
                // The old state is read on this thread from the entity's in-memory field, before
                // the lambda runs. The new thread then reloads the item by id, so the comparison
                // uses the stored document rather than the event source.
                Object oldState = item.getOldSate();
                // Record a sprint audit entry when the item's sprint container changed
                new Thread(() -> {
                    Item dbItem = itemRepository.findById(item.getId());
                    if (PropertyValidator.isValid(dbItem) && PropertyValidator.isValid(dbItem.getParent())) {
                        boolean isSprintChanged = isSprintChanged(dbItem, (Item) oldState);
                        boolean isNewJiraTfsItem = isNewAlmItem(dbItem, (Item) oldState);
                        // An audit entry is added only when the sprint container changed and the
                        // item is not a newly created linked item that still lacks its external
                        // key (see isNewAlmItem).
                        if (isSprintChanged && !isNewJiraTfsItem) {
                            customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(dbItem);
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            // This catch covers only the cast and the thread start. Exceptions thrown inside the
            // started thread surface on that thread and are not logged here.
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        if (SecurityContextHolder.getContext().getAuthentication() != null
                && SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
            secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            // The display name comes from the "user" entry of the principal's context map. With no
            // SecureUser principal, the log entry has no activityBy.
            itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());

        }
        // Logging runs on its own thread with the timestamp taken now, so the save path does not
        // wait for it.
        EntityChangedLogger entityChangedLogger = new EntityChangedLogger(event.getSource(), new Date(), "save", gson, itemLog, applicationContext);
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
        if (event.getType().isAnnotationPresent(GenerateLog.class)) {
            // The id is read from the deleted document's "id" key. Only id and eventType are set
            // on the BaseEntity, so the logger receives just the identity of the removed record.
            String id = event.getDBObject().get("id").toString();
            BaseEntity baseEntity = new BaseEntity();
            baseEntity.setId(id);
            baseEntity.setEventType("delete");

            SecureUser secureUser = null;
            if (SecurityContextHolder.getContext().getAuthentication() != null
                    && SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
                secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            }
            ItemLog itemLog = new ItemLog();
            if (secureUser != null) {
                itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());
            }
            EntityChangedLogger entityChangedLogger = new EntityChangedLogger(baseEntity, new Date(), "delete", gson, itemLog, applicationContext);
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
     * The source must expose id, oldSate and eventType fields, because they are read and written
     * by direct field access. findById uses the source's runtime class, so the old copy has the
     * same type as the entity being saved.
     */
    private void setItemOldState(Object source, String eventType) {
        Object baseEntity = source;
        PropertyAccessor pa = PropertyAccessorFactory.forDirectFieldAccess(baseEntity);

        String entityId = (String) pa.getPropertyValue("id");
        if (entityId != null) {
            Object oldObj = mongoTemplate.findById(entityId, baseEntity.getClass());
            pa.setPropertyValue("oldSate", oldObj);
            if (eventType != null) {
                pa.setPropertyValue("eventType", eventType);
            } else {
                pa.setPropertyValue("eventType", "update");
            }
        } else {
            pa.setPropertyValue("eventType", "save");
        }
    }

    /**
     * Returns true only when there is no previous state, the item has team containers, and either
     * a jiraProjectKey is set without a jiraKey or a tfsProject is set without a tfsId. Example: a
     * new item with jiraProjectKey "P" and no jiraKey gives true.
     */
    private boolean isNewAlmItem(Item item, Item oldState) {
        if (PropertyValidator.isValid(item) && !PropertyValidator.isValid(oldState)
                && (PropertyValidator.isValid(item.getTeamContainers()))) {
            if (PropertyValidator.isValid(item.getJiraProjectKey()) && !PropertyValidator.isValid(item.getJiraKey())) {
                return true;
            } else if (PropertyValidator.isValid(item.getTfsProject()) && !PropertyValidator.isValid(item.getTfsId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first team container's container is compared on each side. With no old state, any
     * team containers count as a change. With both states, a container on one side only counts as
     * a change, and with both present their ids decide. Example: old id "A" and new id "B" give
     * true; "A" and "A" give false.
     */
    private boolean isSprintChanged(Item item, Item oldState) {
        if (PropertyValidator.isValid(item) && !PropertyValidator.isValid(oldState)
                && PropertyValidator.isValid(item.getTeamContainers())) {
            return true;
        } else if (PropertyValidator.isValid(item) && PropertyValidator.isValid(oldState)) {
            List<TeamContainer> itemTeamContainers = item.getTeamContainers();
            List<TeamContainer> oldStateTeamContainers = oldState.getTeamContainers();
            Container itemContainer = null;
            Container oldStateContainer = null;
            if (PropertyValidator.isValid(itemTeamContainers)) {
                itemContainer = itemTeamContainers.get(0).getContainer();
            }
            if (PropertyValidator.isValid(oldStateTeamContainers)) {
                oldStateContainer = oldStateTeamContainers.get(0).getContainer();
            }
            if ((PropertyValidator.isValid(itemContainer) && !PropertyValidator.isValid(oldStateContainer))
                    || (!PropertyValidator.isValid(itemContainer) && PropertyValidator.isValid(oldStateContainer))) {
                return true;
            } else if (PropertyValidator.isValid(itemContainer) && PropertyValidator.isValid(oldStateContainer)) {
                return !itemContainer.getId().equals(oldStateContainer.getId());
            }
        }
        return false;
    }

    /**
     * Builds sessionBoardId-parentId-jiraId when the first session board, the parent id and jiraId
     * are all valid, for example "b1-p7-42". If the parent or its id is missing, the result is
     * "b1-42". Without a session board or jiraId, the result is null.
     */
    public String getCompositeJiraKey(Item item) {
        if(PropertyValidator.isValid(item.getSessionBoards()) 
               && PropertyValidator.isValid(item.getSessionBoards().get(0))
               && PropertyValidator.isValid(item.getParent())
               && PropertyValidator.isValid(item.getParent().getId())
               && PropertyValidator.isValid(item.getJiraId())) {
            return item.getSessionBoards().get(0).getId()+"-"+item.getParent().getId()+"-"+item.getJiraId();
        } else if(PropertyValidator.isValid(item.getSessionBoards())
                  && PropertyValidator.isValid(item.getSessionBoards().get(0))
                  && PropertyValidator.isValid(item.getJiraId())
                  && (!PropertyValidator.isValid(item.getParent())
                  || !PropertyValidator.isValid(item.getParent().getId()))) {
            return item.getSessionBoards().get(0).getId()+"-"+item.getJiraId();
        }else {
            return null;
        }

    }
}
