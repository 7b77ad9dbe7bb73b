/*
 * Declares the operations that tie boards, sessions, solutions and items to a TFS account:
 * fetching projects, metadata and work items, sending items, links and scores to TFS, managing
 * webhooks and link types, plus helpers for workflows, board filters, emails and PDF data. Many
 * calls take an AlmAccount for the connection, while others identify it only by an id string.
 * Error reporting is mixed: some methods declare Exception, two declare BradevanJiraException, and
 * the rest declare nothing.
 */
package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface TFSservice {
    /**
     * Returns a String rather than a typed list, unlike the linkTFSProjects methods, which return
     * TFSProject values.
     */
    String fetchTFSProjects(AlmAccount almAccount);

    /**
     * sendToAlm and newToAlm are separate primitive flags, so every caller must pass both.
     */
    void saveItemInTFS(Item savedItem, SessionBoard sessionBoard, boolean sendToAlm, boolean newToAlm);

    HashMap<String, Object> fetchUpdatedTFSItems(String sessionBoardId, AlmAccount almAccount,
            HashMap<String, Object> params) throws Exception;

    /**
     * Unlike fetchUpdatedTFSItems, this variant and the save variant declare no checked exception.
     */
    HashMap<String, Object> fetchUpdatedTFSItemsSinceLastSyncTime(String sessionBoardId, AlmAccount almAccount,
            HashMap<String, Object> params);

    /**
     * Takes a SessionBoard entity instead of a board id, and its data map has the same type as the
     * map the fetch variant returns.
     */
    HashMap<String, Object> saveUpdatedTFSItemsSinceLastSyncTime(SessionBoard sessionBoard, AlmAccount almAccount,
            HashMap<String, Object> data);

    void fetcTFSItemsforBuckets(String sessionBoardId, Session session, AlmAccount almAccount) throws Exception;

    /**
     * metaMap is typed String, not Map, and ajaxParams is a separate HashMap from the selection
     * arguments.
     */
    HashMap<String, Object> fetchTFSItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes,
            IssueType issueType, TFSFilter filter, String metaMap, AlmAccount almAccount,
            HashMap<String, Object> ajaxParams);

    void fetchTFSMeta(AlmAccount almAccount);

    void compareBoardFeatures(String sessionBoardId, String syncId);

    /**
     * Unlike the session variant below, this takes an AlmAccount and declares no checked
     * exception.
     */
    List<TFSProject> linkTFSProjectsWithSolution(String tfsProjectIds, String solutionId, AlmAccount almAccount,
            TFSProject tfsProject);

    /**
     * The account is given here as an almId string, and failures surface as BradevanJiraException.
     */
    List<TFSProject> linkTFSProjectsWithSession(String tfsProjectIds, String sessionId, TFSProject tfsProject, String almId)
            throws BradevanJiraException;

    /**
     * Registers a callback that receives progress maps. clearProgressSink removes it, so later
     * calls stop reporting into it.
     */
    void setProgressSink(Consumer<Map<String, Object>> progressSink);

    void clearProgressSink();

    /**
     * tfsProjectIds is one String even though it names several ids.
     */
    HashMap<String, Object> retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(String tfsProjectIds, String sessionId, String url, String eventType);

    HashMap<String, Object> getWorkItemUpdateWebhook(String workItemId, String almAccId, String boardId, String title);

    /**
     * existingItem is a primitive flag passed with the Item, and the method returns an Item.
     */
    Item createItemInTFS(Item actionItem, AlmAccount almAccount, boolean existingItem);

    BacklogItem saveBacklogItemInTFS(BacklogItem backlogItem, Map<String,Object> selectedBoard,
            Map<String,Object> selectedAlms, Map<String,Object>objData);

    /**
     * This and updateItemInTFS share the same signature shape, taking an Item and an AlmAccount
     * and returning an Item.
     */
    Item updateItemScoreInTFS(Item item, AlmAccount almAccount);

    Item updateItemInTFS(Item item, AlmAccount almAccount);

    /**
     * Reports only a boolean, whereas createTfsProjectWebhook below returns a map and identifies
     * the project and session by id.
     */
    boolean createWebhookInTFS(AlmAccount almAccount, String projectId);

    HashMap<String, Object> createTfsProjectWebhook(String tfsProjectId, String sessionId, String eventType);

    /**
     * Returns nothing; the parent, team container, sprint path and area path scope the fetched
     * sub-items.
     */
    void fetchTFSSubItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes,
            String parentId, TeamContainer teamContainer, IssueType issueType, String metaMap, AlmAccount almAccount, String tfsSprintPath, String tfsAreaPath);

    /**
     * Both items are identified by string, not by Item entities.
     */
    void removeRelationInTFS(String childItemId, String parentItemId, AlmAccount almAccount) throws Exception;

    /**
     * Takes both the source and target Item plus the ItemLink and a fields map, and returns an
     * Item.
     */
    Item addRelationLinkInTFS(Item actionItem, AlmAccount almAccount, HashMap<String, Object> fields, Item targetItem, ItemLink itemLink);

    /**
     * fetchDataRequired is a primitive flag, so callers must always choose a value.
     */
    HashMap<String, Object> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean fetchDataRequired);

    /**
     * isResync is a boxed Boolean and may be null.
     */
    HashMap<String, Object> fetchTFSEpicItems(List<String> tfsIds, List<String> linkTypes, SolutionBoard solutionBoard,
            TFSFilter filter, AlmAccount almAccount, String requestId, Boolean isResync);

    /**
     * Same arguments as fetchTFSEpicItems except that there is no linkTypes list.
     */
    HashMap<String, Object> fetchTFSEpicItemsScore(List<String> tfsIds, SolutionBoard solutionBoard,
            TFSFilter filter, AlmAccount almAccount, String requestId, Boolean isResync);

    List<Status> updateStatusCategory(HashMap<String, Object> almData);

    void linkDependencyWorkflow(SessionBoard sessionBoard);

    /**
     * Takes no arguments, unlike linkDependencyWorkflow, which needs a SessionBoard.
     */
    WorkFlow createDefaultDependencyWorkflow();

    /**
     * Returns a boxed Boolean; unboxing a null result throws NullPointerException.
     */
    Boolean isLoggedInCompanyUser(User userData);

    /**
     * Link types arrive as one String, and the account is referenced by its id, not an AlmAccount.
     */
    void saveTFSLinkType(String linkTypes, String almAccountId);

    ItemTypeScheme getItemTypeScheme(String type);

    /**
     * Takes two Item arguments, savedItem and item, along with editMode.
     */
    void sendItemToTFS(Item savedItem, Item item, SessionBoard sessionBoard, boolean editMode);

    List<ItemLinkType> createNewKendisLinkTypes();

    void sendEmailWithPdf(HashMap<String, Object> requestBody);

    /**
     * Both email methods take a request-body map; this one also takes a dataJson map.
     */
    void createEmailDataForSharing(HashMap<String, Object> requestBody, HashMap<String, Object> dataJson);

    BoardFilter createBoardFilter(BoardFilter boardFilter);

    void deleteBoardFilter(BoardFilter boardFilter);

    /**
     * Filters are grouped in a map keyed by String; unlike fetchBoardFilters,
     * fetchDependencyFilters below declares Exception.
     */
    HashMap<String, List<BoardFilter>> fetchBoardFilters(String sessionId, String userId);

    HashMap<String, List<BoardFilter>> fetchDependencyFilters(String sessionId, String userId) throws Exception;

    /**
     * Takes an image as a String and returns a String.
     */
    String createDownloadPDFData(String img);

    /**
     * item is typed Object, so implementations must check its runtime type themselves.
     */
    boolean checkDependencyStatusUpdateOnItemStatusUpdate(Object obj, String itemId, List<ItemLinkType> kendisLinkTypes, String key, Session session);

    /**
     * Takes an untyped Map; entry types are unchecked at compile time.
     */
    void saveBulkLinks(Map map) throws Exception;

    /**
     * Links a single project id to an ALM id, and returns one TFSProject instead of a list.
     */
    TFSProject linkTFSProjectsWithAlm(String tfsProjectId, String almId, TFSProject tfsProject);

    /**
     * Only method here besides linkTFSProjectsWithSession that declares BradevanJiraException
     * instead of Exception.
     */
    HashMap<String, Object> resyncIterationPathsOfProject(final String projectId, final String almId) throws BradevanJiraException;

    /**
     * Raw HashMap in and out, so callers cast the entries they read.
     */
    HashMap copyFilter(HashMap map) throws Exception;
}
