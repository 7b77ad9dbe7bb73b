/*
 * Carries a per-user context map. Separately, a static per-thread map is shared by all instances
 * on the same thread.
 */
package com.bradevan.safe.persistence.entity.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserContextDTO implements Serializable {
    private Map<Object, Object> contextMap = new HashMap<>();

    private static ThreadLocal<Map<Object, Object>> threadLocalUserContext = new ThreadLocal<>();

    public Map<Object, Object> getContextMap() {
        return contextMap;
    }

    public void setContextMap(Map<Object, Object> contextMap) {
        this.contextMap = contextMap;
    }

    public static Map<Object, Object> getFromLocalThread() {
        return threadLocalUserContext.get();
    }

    /**
     * Passing null clears the current thread's entry, after which getFromLocalThread returns null.
     * A pooled thread keeps its map until this is called.
     */
    public static void setInLocalThread(Map<Object, Object> userContext) {
        if (userContext == null){
            threadLocalUserContext.remove();
        }
        threadLocalUserContext.set(userContext);
    }
}
