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
    String fetchTFSProjects(AlmAccount almAccount);

    void saveItemInTFS(Item savedItem, SessionBoard sessionBoard, boolean sendToAlm, boolean newToAlm);

    HashMap<String, Object> fetchUpdatedTFSItems(String query, AlmAccount almAccount,
            HashMap<String, Object> data) throws Exception;

    /**
     * Unlike fetchUpdatedTFSItems, this variant and the save variant declare no checked exception.
     */
    HashMap<String, Object> fetchUpdatedTFSItemsSinceLastSyncTime(String query, AlmAccount almAccount,
            HashMap<String, Object> data);

    HashMap<String, Object> saveUpdatedTFSItemsSinceLastSyncTime(SessionBoard sessionBoard, AlmAccount almAccount,
            HashMap<String, Object> data);

    void fetcTFSItemsforBuckets(String query, Session session, AlmAccount almAccount) throws Exception;

    HashMap<String, Object> fetchTFSItems(List<String> tfsItemIds, String token, List<String> collectionCred,
            IssueType objectivestype, TFSFilter tfsFilters, String query, AlmAccount almAccount,
            HashMap<String, Object> data);

    void fetchTFSMeta(AlmAccount almAccount);

    void compareBoardFeatures(String boardOne, String boardTwo);

    List<TFSProject> linkTFSProjectsWithSolution(String boardId, String token, AlmAccount almAccount,
            TFSProject obj);

    List<TFSProject> linkTFSProjectsWithSession(String tfsProjectIds, String sessionId, TFSProject tfsProject, String almId)
            throws BradevanJiraException;

    /**
     * Registers a callback that receives progress maps. clearProgressSink removes it, so later
     * calls stop reporting into it.
     */
    void setProgressSink(Consumer<Map<String, Object>> progressSink);

    void clearProgressSink();

    HashMap<String, Object> retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(String id, String token, String method, String authType);

    HashMap<String, Object> getWorkItemUpdateWebhook(String boardId, String type, String id, String token);

    Item createItemInTFS(Item item, AlmAccount almAccount, boolean isDeleted);

    BacklogItem saveBacklogItemInTFS(BacklogItem backlogItem, Map<String,Object> selectedBoard,
            Map<String,Object> selectedAlms, Map<String,Object>objData);

    Item updateItemScoreInTFS(Item item, AlmAccount almAccount);

    Item updateItemInTFS(Item item, AlmAccount almAccount);

    boolean createWebhookInTFS(AlmAccount almAccount, String workSpaceId);

    HashMap<String, Object> createTfsProjectWebhook(String boardId, String token, String authType);

    void fetchTFSSubItems(List<String> tfsStoryIds, String token, List<String> collectionCred,
            String collectionId, TeamContainer container, IssueType epicType, String query, AlmAccount almAccount, String teamId, String storyId);

    /**
     * Both items are identified by string, not by Item entities.
     */
    void removeRelationInTFS(String item1, String item2, AlmAccount almAccount) throws Exception;

    Item addRelationLinkInTFS(Item mainItem, AlmAccount almAccount, HashMap<String, Object> almData, Item relatedItem, ItemLink itemLinkType);

    HashMap<String, Object> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean fetchDataRequired);

    /**
     * boardId here is a SolutionBoard, not an id string. isBuckets is a boxed Boolean and may be
     * null.
     */
    HashMap<String, Object> fetchTFSEpicItems(List<String> epicIds, List<String> collectionCred, SolutionBoard boardId,
            TFSFilter tfsFilters, AlmAccount almAccount, String query, Boolean isBuckets);

    HashMap<String, Object> fetchTFSEpicItemsScore(List<String> epicIds, SolutionBoard boardId,
            TFSFilter tfsFilters, AlmAccount almAccount, String query, Boolean isPortfolio);

    List<Status> updateStatusCategory(HashMap<String, Object> almData);

    void linkDependencyWorkflow(SessionBoard sessionBoard);

    WorkFlow createDefaultDependencyWorkflow();

    /**
     * Returns a boxed Boolean; unboxing a null result throws NullPointerException.
     */
    Boolean isLoggedInCompanyUser(User userData);

    void saveTFSLinkType(String id, String name);

    ItemTypeScheme getItemTypeScheme(String tfsSchemeId);

    void sendItemToTFS(Item item, Item itemObj, SessionBoard sessionBoard, boolean isAdded);

    List<ItemLinkType> createNewKendisLinkTypes();

    void sendEmailWithPdf(HashMap<String, Object> almData);

    void createEmailDataForSharing(HashMap<String, Object> almData, HashMap<String, Object> mailsDetail);

    BoardFilter createBoardFilter(BoardFilter boardFilter);

    void deleteBoardFilter(BoardFilter boardFilter);

    HashMap<String, List<BoardFilter>> fetchBoardFilters(String dataSource, String boardId);

    HashMap<String, List<BoardFilter>> fetchDependencyFilters(String dataSource, String boardId) throws Exception;

    String createDownloadPDFData(String boardId);

    /**
     * item is typed Object, so implementations must check its runtime type themselves.
     */
    boolean checkDependencyStatusUpdateOnItemStatusUpdate(Object item, String status, List<ItemLinkType> defaultLinkTypes, String type, Session session);

    /**
     * Takes an untyped Map; entry types are unchecked at compile time.
     */
    void saveBulkLinks(Map items) throws Exception;

    TFSProject linkTFSProjectsWithAlm(String esBoardId, String reportId, TFSProject currObject);

    /**
     * Only method here besides linkTFSProjectsWithSession that declares BradevanJiraException
     * instead of Exception.
     */
    HashMap<String, Object> resyncIterationPathsOfProject(final String projectId, final String iterationPath) throws BradevanJiraException;

    /**
     * Raw HashMap in and out, so callers cast the entries they read.
     */
    HashMap copyFilter(HashMap map) throws Exception;
}
