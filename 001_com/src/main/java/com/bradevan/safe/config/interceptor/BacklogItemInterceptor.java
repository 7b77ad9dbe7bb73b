/*
 * Hooks into Spring Data MongoDB mapping events for BacklogItem to produce change logs.
 * onApplicationEvent lets an event through only when the entity opts in and its suspendActivity
 * field is false. onBeforeSave then loads the stored copy into the entity's oldState field, and
 * onAfterSave takes that snapshot out and hands it, with the saved entity, to a
 * BacklogItemChangeLogger on a new thread. The two save hooks share state only through the
 * entity's own oldState and eventType fields, so they rely on being called in that order for the
 * same instance.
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

public class BacklogItemInterceptor extends AbstractMongoEventListener<BacklogItem>{
	
	
	public void onApplicationEvent(MongoMappingEvent<?> event) {
		// Fields are read directly, not through getters; an entity without a writable
		// suspendActivity field never reaches the typed handlers, and delete events pass even
		// without the GenerateLog annotation.
		if((event.getSource().getClass().isAnnotationPresent(GenerateLog.class) || event.getClass().getSimpleName().contains("Delete")) && (PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).isWritableProperty("suspendActivity") && PropertyAccessorFactory.forDirectFieldAccess(event.getSource()).getPropertyValue("suspendActivity").equals(false)))
			super.onApplicationEvent(event);
	
	}
	

		private static final Logger LOGGER = LoggerFactory .getLogger(BacklogItemInterceptor.class);
		
		@Autowired
		private MongoTemplate mongoTemplate;
		
		@Autowired
		private Gson gson;
		
		@Autowired
		private ApplicationContext applicationContext;

		@Override
		public void onBeforeConvert(BeforeConvertEvent<BacklogItem> event) {
			super.onBeforeConvert(event);
			}

		@Override
		public void onBeforeSave(BeforeSaveEvent<BacklogItem> event) {
			setItemOldState(event.getSource(),null);
			super.onBeforeSave(event);
		}

		@Override
		@Async
		public void onAfterSave(AfterSaveEvent<BacklogItem> event) {
			PropertyAccessor pa= PropertyAccessorFactory.forDirectFieldAccess(event.getSource());
			Object oldState = pa.getPropertyValue("oldState");
			// Clearing the snapshot matters because onBeforeSave leaves oldState untouched for an
			// entity without an id; a reused instance would otherwise carry its previous snapshot
			// into the next log.
			pa.setPropertyValue("oldState", null);
			BacklogItemChangeLogger entityChangedLogger = new BacklogItemChangeLogger(event.getSource(),new Date(),"save",gson,applicationContext,oldState);
			Thread t = new Thread(entityChangedLogger);
			t.start();
			super.onAfterSave(event);
			
		}

		@Override
		public void onAfterLoad(AfterLoadEvent<BacklogItem> event) {			
			super.onAfterLoad(event);
		}

		@Override
		public void onAfterConvert(AfterConvertEvent<BacklogItem> event) {
			super.onAfterConvert(event);
		}

		@Override
		public void onAfterDelete(AfterDeleteEvent<BacklogItem> event) {
		}

		@Override
		public void onBeforeDelete(BeforeDeleteEvent<BacklogItem> event) {
			
		}
		
		/**
		 * An entity with an id is looked up before the write, so oldState holds the stored copy,
		 * or null if none is found; eventType becomes update when the caller passes null. Both
		 * fields must be writable on the entity or the accessor throws.
		 */
		private void setItemOldState(Object source,String eventType) {
			Object baseEntity = source;
			PropertyAccessor pa= PropertyAccessorFactory.forDirectFieldAccess(baseEntity); 
			String entityId = (String)pa.getPropertyValue("id");
			if(entityId != null) {
				Object oldObj =mongoTemplate.findById(entityId, baseEntity.getClass());
				pa.setPropertyValue("oldState", oldObj);
				if(eventType != null)
					pa.setPropertyValue("eventType", eventType);
				else
					pa.setPropertyValue("eventType", "update");
					
			}
			else {
				pa.setPropertyValue("eventType", "save");
			}
		}
		

	}
