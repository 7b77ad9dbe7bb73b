/*
 * Declares the service operations for conversations, watchers, action points, check-ins, board
 * item selection, item links, email reminders, item type schemes and child item lookups. It has
 * only signatures, so no behaviour, shared state or call order is fixed here. Many operations take
 * loosely typed HashMap or Map request parameters, so the keys they read are not checked by the
 * compiler. Several methods declare the checked Exception, and callers must catch or rethrow it.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.ActionPoint;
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
	
	/**
	 * Save conversation
	 * @param conversation
	 * @return
	 */
	Conversation saveConversation(Conversation conversation);
	/**
	 * Unlike saveConversation, this declares the checked Exception, so every caller must handle it
	 * even though both take and return a Conversation.
	 */
	Conversation saveEmojiConversation(Conversation conversation) throws Exception;
	
	/**
	 * Fetch conversation
	 * @param requestParams
	 * @return
	 */
	List<Conversation> fetchConversation(HashMap<String, Object> requestParams);
	
	/**
	 * Fetch count
	 * @param requestParams
	 * @return
	 */
	Long fetchConversationCount(HashMap<String, Object> requestParams);
	
	/**
	 * Delete conversation
	 * @param id
	 */
	void deleteConversation(String id);
	Watcher saveWatcher(Watcher watcher);
	/**
	 * Takes watchers as plain strings together with a board id and an item key, and returns
	 * Watcher entities. Single entities go through saveWatcher instead.
	 */
	List<Watcher> saveWatchers(List<String> watchers, String boardId, String itemKey);
	List<Watcher> fetchWatchers(HashMap<String, String> formData);
	List<Watcher> getWatchersByTitleSearch(String query);
	void deleteWatcher(String id);
	/**
	 * The request keys are untyped string pairs, and the result is a list of plain strings rather
	 * than entities.
	 */
	List<String> fetchHistory(HashMap<String, String> requestParams);
	
	/**
	 * Save actionpoint
	 * @param actionPoint
	 * @return
	 */
	ActionPoint saveActionPoint(ActionPoint actionPoint) throws Exception;
	
	/**
	 * Fetch actionpoints
	 * @param requestParams
	 * @return
	 */
	List<ActionPoint> fetchActionPoints(HashMap<String, Object>requestParams) throws Exception;
	
	/**
	 * Delete actionpoint
	 * @param id
	 */
	void deleteActionPoint(String id) throws Exception;
	
	/**
	 * Save check in
	 * @param checkIn
	 * @return
	 */
	HashMap<String, Object> saveCheckIn(HashMap<String, Object> checkIn) throws Exception;
	
	/**
	 * Fetch checkins
	 * @param requestParams
	 * @return
	 */
	HashMap<String, Object> fetchCheckIns(Map<String, Object> requestParams) throws Exception;
	
	/**
	 * Delete check in
	 * @param id
	 * @return
	 */
	HashMap<String, Object> deleteCheckIn(String id) throws Exception;
	
	/**
	 * Takes two BaseItem arguments and returns a BaseItem; the signature does not say whether the
	 * result is one of the arguments or a new object.
	 */
	BaseItem filterExternalItems(BaseItem baseitem, BaseItem targetBaseItem);
	
	/**
	 * Receives the selected sessions, boards, items, links and iteration flags as separate
	 * collections, and returns a loosely typed map.
	 */
	HashMap<String, Object> setActiveBoardItems(BaseItem result, List<Session> selectedSessions,
			Map<String, Object> boardsBySession, Map<String, Item> allItems, List<BaseItemLink> allBaseItemLinks, HashMap<String, Boolean> selectedIterations);
	
	/**
	 * Returns nothing, so any outcome can reach the caller only through the objects passed in or
	 * through side effects.
	 */
	void setActiveBoardItemsForAllSessions(Map<String, List<Session>> sessionInfo, List<ObjectiveServiceVO> objectivesArr, HashMap<String, Boolean> selectedIterationsMap);
	
	/**
	 * Returns link of a particular item.
	 * 
	 * @param item
	 * @return
	 */
	String getItemLink(Item item);
	HashMap<String, ? super Object> toSimpleObject(Item item);
	
	/**
	 * RuntimeException is unchecked, so this throws clause places no handling duty on callers.
	 */
	void setFeatureStoryPoints(List<Item> items) throws RuntimeException;

	List<Session> fetchWorkspaceSessions();

    void sendEmailNotitication(HashMap<String, Object> requestData);

    void sendEmailToWatchersAndResponsible(BaseItem item, String comment);
    List<HashMap<String, Object>> getTimeZoneList();

	void sendSOSReminderEmail(ScrumOfScrums sos);
	void sendScrumSpecificReminderEmail(ScrumOfScrums sos, Scrum scrum);
	HashMap<String, Object> getItemTypeScheme(ItemTypeScheme itemTypeScheme);
	List<BaseItem> getSubItemsList(String itemId);
	HashMap<String, Boolean> validateBaseItem(BaseItem baseItem);
	List<String> fetchBacklogItemHistory(HashMap<String, String> requestParams);
	
	/**
	 * Also void. It receives the objectives list and a tenant, so results can only surface through
	 * objectivesArr or side effects.
	 */
	void fetchChildItemsGroupedByParentIdForSessions(List<ObjectiveServiceVO> objectivesArr, String tenant);
	HashMap<String, Object> fetchCheckIn(String checkInId);
	Map<String, List<Item>> fetchChildItemsGroupedByParentId(List<String> itemIds, String tenant);
}
