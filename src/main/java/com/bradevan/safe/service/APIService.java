/*
 * Declares the API-key operations: resolving a UserApiKey from a servlet request, issuing, hashing
 * and expiring keys, resetting daily limits, and returning objective, board, item, status and
 * workspace data as maps or lists.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Contract for per-user API keys (creation, hashing, expiry, daily limits) and the lookups served
 * with them. Paging here takes startAt and pageLimit as ints.
 */
@Service
public interface APIService {


    /**
     * Returns a UserApiKey rather than a User, the same type that createUserAPIKey builds from a
     * User.
     */
    public abstract UserApiKey getUserFromRequest(HttpServletRequest req);


    public abstract boolean isWorking();

    public abstract boolean isValidExpireDate(Date expiresAt);

    /**
     * Takes both an explicit expiresAt and an int expiryDateSpan, and calculateNextExpiresAt
     * derives a Date from that same kind of span.
     */
    public abstract UserApiKey createUserAPIKey(User user, String apiKey, String apiKeyLabel, Date expiresAt, int expiryDateSpan);

    public abstract String generateAPIKey();

    public abstract Date calculateNextExpiresAt(int expiryDateSpan);

    public abstract String hashApiKey(String apiKey);

    public abstract Map<String, Object> getUserInfo(String apiKey);

    public abstract void resetAllDailyLimits(UserApiKey userApiKey);

    public abstract HashMap<String, Object> getGroupObjectiveByGroupNameAndActiveSessionBoardId(String groupName, String activeSessionId, String fields, String expand);

    public abstract  HashMap<String, Object> getIndividualObjectiveByObjectiveKey(String objectiveKey, String fields, String expand);

    /**
     * Pages with startAt and pageLimit, as getAllglobalObjectives does, while the group and
     * single-objective lookups return unpaged HashMaps.
     */
    public abstract Map<String, Object> getObjectivesByActiveSessionBoardId(String activeSessionId, String fields, String expand, int startAt, int pageLimit);

    public abstract HashMap<String, Object> getBoardMeta(UserApiKey userApiKey,String board);

    public abstract HashMap<String,Object> getWorkSpaces(UserApiKey userApiKey);

    public abstract Map<String, Object> getAllglobalObjectives(String boardId, boolean isPiBoard, String fields, String expand, int startAt, int pageLimit);

    public abstract HashMap<String, Object> getAllglobalAndOtherGroupObjectiveByGroupName(String groupName, String boardId, String fields, String expand, boolean isPiBoard);

    public abstract HashMap<String, Object> getObjectivesMeta(String id, boolean isBatchesDataCalled);

    /**
     * params has the shape of a servlet parameter map, with one key to many String values.
     */
    public abstract List<Object> loadObjectiveJson(UserApiKey userApiKey, Map<String, String[]> params) throws  Exception;

    /**
     * Unlike loadObjectiveJson, whose params map each key to a String array, this method and the
     * next two take a Map<String, Object>.
     */
    public abstract HashMap<String, Object> getItemsJson(UserApiKey userApiKey, Map<String, Object> params) throws  Exception;

    /**
     * Returns a raw List, and the next method a raw Map, so their element types are not checked at
     * compile time.
     */
    public abstract List getBoardTeamSprintJson(UserApiKey userApiKey, Map<String, Object> params) throws Exception;

    public abstract Map getBoardStatusesJson(UserApiKey userApiKey, Map<String, Object> params) throws Exception;


}
