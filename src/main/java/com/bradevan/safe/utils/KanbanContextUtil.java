package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;

/**
 * Reads the logged-in user's context out of the context map held by
 * {@link UserContextUtil}. The tenant and User entity live in that map
 * under the "tenant" and "user" keys.
 */
public final class KanbanContextUtil {

    private KanbanContextUtil() {
    }

    /**
     * @return the {@link User} entity for the authenticated session, or null
     *         if the context is missing or holds no user.
     */
    public static User getCurrentUser() {
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser == null
                || secureUser.getUserContextDTO() == null
                || secureUser.getUserContextDTO().getContextMap() == null) {
            return null;
        }
        Object user = secureUser.getUserContextDTO().getContextMap().get("user");
        // instanceof is false for null, so a missing "user" entry, or one of another type, yields
        // null.
        if (user instanceof User) {
            return (User) user;
        }
        return null;
    }

    /**
     * @return the tenant id for the authenticated session, or null if it
     *         can't be resolved.
     */
    public static String getCurrentTenant() {
        SecureUser secureUser = UserContextUtil.getUserContext();
        if (secureUser == null
                || secureUser.getUserContextDTO() == null
                || secureUser.getUserContextDTO().getContextMap() == null) {
            return null;
        }
        // String.valueOf turns a non-String tenant value into its toString() text.
        if (PropertyValidator.isValid(secureUser.getUserContextDTO().getContextMap().get("tenant"))) {
            return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        }
        return null;
    }
}
