/*
 * Turns each save of a BacklogItem into an asynchronous change log entry through Mongo mapping
 * events. Before a save, the stored version is loaded by id and parked on the entity's oldState
 * field. After the save, that value is taken off, cleared, and handed with the saved entity and
 * the current Authentication to a BacklogItemChangeLogger on a new thread. The other handlers only
 * delegate or do nothing, and onApplicationEvent decides which events reach any handler.
 */
package com.bradevan.safe.config.interceptor;

import com.google.gson.Gson;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.persistence.entity.BacklogItem;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.AfterConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterDeleteEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterLoadEvent;
import org.springframework.data.mongodb.core.mapping.event.AfterSaveEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeDeleteEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeSaveEvent;
import org.springframework.data.mongodb.core.mapping.event.MongoMappingEvent;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class BacklogItemInterceptor extends AbstractMongoEventListener<BacklogItem> {

 // Only dispatch events for loggable (or deleted) entities whose activity logging is not suspended
 @Override
 public void onApplicationEvent(MongoMappingEvent<?> event)
 {
     // Passes an event on only if its source class carries @GenerateLog or the event class name
     // contains "Delete", and the source also has a suspendActivity field whose value is false.
     // Sources without that field are dropped.
     if (( event.getSource().getClass().isAnnotationPresent(GenerateLog.class) || event.getClass().getSimpleName().contains("Delete"))
           && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).isWritableProperty("suspendActivity")
           && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).getPropertyValue("suspendActivity").equals(false))
       super.onApplicationEvent(event);
 }

    private static final Logger LOGGER = LoggerFactory.getLogger(BacklogItemInterceptor.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private Gson gson;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public void onBeforeConvert(BeforeConvertEvent<BacklogItem> event)
    {
        super.onBeforeConvert(event);
    }

    @Override
    public void onBeforeSave(BeforeSaveEvent<BacklogItem> event)
    {
        // A null event type makes the marker "update" for stored items and "save" for new ones.
        setItemOldState(event.getSource() , null);
        super.onBeforeSave(event);
    }

    @Override
    @Async
    public void onAfterSave(AfterSaveEvent<BacklogItem> event)
    {
        // Takes the snapshot left by onBeforeSave and clears it, so the entity does not carry it
        // into a later save.
        PropertyAccessor pa = PropertyAccessorFactory.forDirectFieldAccess(event.getSource());
        Object oldState =  pa.getPropertyValue("oldState");
        pa.setPropertyValue("oldState" , null);

        // Captured here because the new thread would not see this thread's security context.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        BacklogItemChangeLogger entityChangedLogger = new BacklogItemChangeLogger(event.getSource(), new Date(), "save", gson, applicationContext, oldState, auth);
        // One new thread per save; the save returns without waiting for the log to be written.
        Thread t = new Thread(entityChangedLogger);
        t.start();
        super.onAfterSave(event);
    }

    @Override
    public void onAfterLoad(AfterLoadEvent<BacklogItem> event)
    {
        super.onAfterLoad(event);
    }

    @Override
    public void onAfterConvert(AfterConvertEvent<BacklogItem> event)
    {
        super.onAfterConvert(event);
    }

    public void onAfterDelete(AfterDeleteEvent<BacklogItem> event)
    {
    }

    public void onBeforeDelete(BeforeDeleteEvent<BacklogItem> event)
    {
    }

    // Stores the persisted state on the entity so the change logger can diff against it
    private void setItemOldState(Object source, String eventType)
	{
        Object baseEntity = source;
        PropertyAccessor pa = PropertyAccessorFactory.forDirectFieldAccess(baseEntity);
        // The id must be a String or this cast fails.
        String entityId = (String) pa.getPropertyValue("id");

        if (entityId != null) {
            // Costs one extra read per save of an item with an id. If that id is not stored yet,
            // oldObj is null and the logger records CREATED.
            Object oldObj = mongoTemplate.findById(entityId, baseEntity.getClass());
            pa.setPropertyValue("oldState" ,oldObj);
            if (eventType != null) {
                pa.setPropertyValue("eventType" , eventType);
            } else {
                pa.setPropertyValue("eventType" , "update");
            }
        } else {
            pa.setPropertyValue("eventType" , "save");
        }
    }
}
