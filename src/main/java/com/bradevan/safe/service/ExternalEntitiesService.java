/*
 * Declares the service contract for entities attached to backlog items, such as conversations,
 * watchers, action points, check-ins, history and logs, along with board-item calculations and
 * notification emails. Callers select records through criteria maps and remove them by string id.
 * Several operations exchange untyped maps instead of entity classes, so the keys and value types
 * are fixed by the implementation rather than by these signatures. Some methods declare a checked
 * Exception, and the rest declare none, so callers must handle each group differently.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.ActionPoint;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Scrum;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ExternalEntitiesService {

    Conversation saveConversation(Conversation conversation);

    /**
     * Unlike saveConversation, this variant declares a checked Exception, so callers must catch it
     * or declare it.
     */
    Conversation saveEmojiConversation(Conversation conversation) throws Exception;

    /**
     * The criteria map here is Object-valued, and fetchConversationCount takes the same type,
     * whereas the watcher and history lookups take String-valued criteria.
     */
    List<Conversation> fetchConversation(HashMap<String, Object> criteria);
    
    Long fetchConversationCount(HashMap<String, Object> criteria);

    void deleteConversation(String conversationId);

    Watcher saveWatcher(Watcher watcher);

    /**
     * Creates watchers for many user emails against a single entity id and entity type.
     */
    List<Watcher> saveWatchers(List<String> inputWatchers, String entityId, String entityType);

    List<Watcher> fetchWatchers(HashMap<String, String> criteria);

    List<Watcher> getWatchersByTitleSearch(String titleSearch);

    void deleteWatcher(String watcherId);

    List<String> fetchHistory(HashMap<String, String> criteria);

    ActionPoint saveActionPoint(ActionPoint actionPoint) throws Exception;

    List<ActionPoint> fetchActionPoints(HashMap<String, Object> criteria) throws Exception;

    void deleteActionPoint(String actionPointId) throws Exception;

    /**
     * Check-ins are passed as maps both in and out. Save takes a HashMap while fetchCheckIns
     * accepts any Map.
     */
    HashMap<String, Object> saveCheckIn(HashMap<String, Object> details) throws Exception;

    HashMap<String, Object> fetchCheckIns(Map<String, Object> criteria) throws Exception;

    HashMap<String, Object> deleteCheckIn(String checkInId) throws Exception;

    BaseItem filterExternalItems(BaseItem savedItem, BaseItem item);

    /**
     * Works on a single item and returns a map. The companion at the next line takes sessions
     * grouped by string key, returns void, and reports nothing through its return value.
     */
    HashMap<String, Object> setActiveBoardItems(BaseItem item, List<Session> teamSessions, Map<String, Object> externalIds, Map<String, Item> externalItemsMap, List<BaseItemLink> baseItemLinksOfObjAndKr, HashMap<String, Boolean> featureSettings);

    public void setActiveBoardItemsForAllSessions(Map<String, List<Session>> sessionsMap, List<ObjectiveServiceVO> objectives, HashMap<String, Boolean> featureSettings);

    String getItemLink(Item item);

    HashMap<String, ? super Object> toSimpleObject(Item item);

    /**
     * Only the unchecked RuntimeException is declared, so the compiler does not force callers to
     * handle failures.
     */
    void setFeatureStoryPoints(List<Item> itemList) throws RuntimeException;

    List<Session> fetchWorkspaceSessions();

    void sendEmailNotitication(HashMap<String, Object> conversationData);

    /**
     * The final modifier on saveType only prevents reassignment inside an implementation and does
     * not affect callers.
     */
    void sendEmailToWatchersAndResponsible(BaseItem baseItem, final String saveType);

    List<HashMap<String, Object>> getTimeZoneList();

    void sendSOSReminderEmail(ScrumOfScrums scrumOfScrums);

    void sendScrumSpecificReminderEmail(ScrumOfScrums scrumOfScrums,Scrum scrum);

    HashMap<String, Object> getItemTypeScheme(ItemTypeScheme itemTypeScheme);
    
    List<BaseItem> getSubItemsList(String itemid);
    
    HashMap<String, Boolean> validateBaseItem(BaseItem baseItem);

    List<String> fetchBacklogItemHistory(HashMap<String, String> criteria);

    List<BacklogItemLog> fetchBacklogItemLogs(String entityId, String entityType);
    
    /**
     * Returns void, while fetchChildItemsGroupedByParentId returns its grouping as a map from
     * String key to item list.
     */
    void fetchChildItemsGroupedByParentIdForSessions(List<ObjectiveServiceVO> sessions, String tenant);

    HashMap<String, Object> fetchCheckIn(String id);

    Map<String, List<Item>> fetchChildItemsGroupedByParentId(List<String> parentIds,String tenant);

}
