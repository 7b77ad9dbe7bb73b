/*
 * Keeps a boolean flag for notification settings, together with a map from each notification
 * action type to its email interval.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.persistence.entity.Notification.EmailInterval;
import com.bradevan.safe.persistence.entity.Notification.NotificationActionType;

import java.util.HashMap;

public class Preferences extends BaseEntity {
	 
	private static final long serialVersionUID = 1L;
	private boolean value;
	/**
	 * Null until setActionTypes or getDefaultActionTypes is called.
	 */
	HashMap<NotificationActionType,EmailInterval> actionTypes;
	
	public Preferences() {
		
	}
	
    public Preferences(boolean value) {
        this.value = value;
    }
  
    public boolean isValue() {
        return value;
    }
  
    public void setValue(boolean value) {
        this.value = value;
    }

	public HashMap<NotificationActionType,EmailInterval> getActionTypes() {
		return actionTypes;
	}

	public void setActionTypes(HashMap<NotificationActionType,EmailInterval> actionTypes) {
		this.actionTypes = actionTypes;
	}
	
	/**
	 * Returns nothing: it replaces actionTypes with a fresh map that gives every
	 * NotificationActionType the Immediately interval, so any earlier per-type choices are
	 * dropped.
	 */
	public void getDefaultActionTypes() {
		actionTypes = new HashMap<NotificationActionType,EmailInterval>();
			for (NotificationActionType actionType : NotificationActionType.values()) {
				actionTypes.put(actionType, EmailInterval.Immediately);
			}
	}
}
