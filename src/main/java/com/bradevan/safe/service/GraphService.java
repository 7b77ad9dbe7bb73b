package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CanvasNote;
import com.bradevan.safe.persistence.entity.PublicLinks;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Canvas board, folder, template, node and link operations. Most writes take an untyped Map or
 * HashMap, so the required keys are fixed by the implementation, not by these signatures.
 */
public interface GraphService {

    // --- Fetch Operations ---
    List<Map> findAllBoards();
    /**
     * Scoped by workspace as well as board id, unlike findFolderById, which takes only the folder
     * id.
     */
    CanvasBoard findBoardById(String workspaceId, String boardId);
    /**
     * Boxed Boolean: unboxing a null result would throw NullPointerException.
     */
    Boolean findStarredBoardById(String boardId, String userId);
    CanvasFolder findFolderById(String folderId);

    List<CanvasBoard> findBoardByUserId(String userId);
    List<CanvasBoard> findSharedBoardByUserId(String userId);
    List<CanvasBoard> findCollabBoardsById(String boardId, Map rq);
    List<CanvasFolder> findFolderByUserId(String userId);
    /**
     * Declares the concrete ArrayList type, unlike the List returns around it.
     */
    ArrayList<CanvasBoard> findBoardPreferencesByUserId(String userId);
    List<User> getCompanyUsers();
    List<WorkSpaceAccessRole> getLoggedInUserAccessRoles();
    /**
     * Declares a checked Exception, while findLinksByBoradId does not.
     */
    List<Map> findNodesByBoradId(String boardId, String userId) throws Exception;
    List<Map> findLinksByBoradId(String boardId,String userId);
    Long incrementBoardVersion(String workSpaceId, String boardId);
    Object saveBoard(Map map);
    Object saveBoardUsingTemplate(Map map);
    Object createBoardUsingCollaborationLink(Map reqObj);
    Object applyTemplate(Map reqObj) throws Exception;
    CanvasFolder saveFolder(Map req);

    CanvasBoard addBoardPermission(Map req);
    CanvasBoard markBoardFavorite(Map req);
    /**
     * Takes only the board id, so the caller does not pass the target state.
     */
    CanvasBoard lockUnlockBoard(String boardId);
    CanvasBoard archiveUnarchiveBoard(String boardId);
    CanvasBoard duplicateBoard(Map req);
    CanvasBoard duplicateTemplate(Map req);
    String removeCollaborator(String boardId, String userId);
    List<Map> saveNode(HashMap<String, Object> requestMap);
    List<Map> saveLink(HashMap<String, Object> requestMap);
    List<Map> restoreItem(HashMap<String, Object> requestMap);
    CanvasBoard saveTemplate(Map req);
    Object updateTemplate(Map req);

    List<CanvasBoard> findTemplatesByUserId(String userId);
    List<CanvasBoard> findSystemTemplatesByUserId(String userId);
    List<CanvasBoard> getSystemTemplates();
    List<CanvasBoard> findTemplatesCollaborationType(String userId) throws Exception;
    /**
     * expiryDays is a primitive int and always has a value. The result is a list of PublicLinks,
     * not a single token.
     */
    List<PublicLinks> generateShareBoardToken(String boardId, int expiryDays, String baseURL, String userId);
    Map findTemplateById(String templateId);

    List<CanvasBoard> findTemplatesByCreatedFromBoard(String boardId) throws Exception;
    // --- Sync Operations ---
    void saveAllNodes(HashMap<String, Object> requestMap);
    void saveAllLinks(HashMap<String, Object> requestMap);

    // --- Update Operations ---
    CanvasBoard updateBoard(Map req);
    CanvasFolder updateFolder(Map req);
    String updateBoardUrl(String boardId, String url);
    List updateNode(HashMap<String, Object> node);
    List updateLink(HashMap<String, Object> node);
    String updateExistingNodes(HashMap<String, Object> requestMap);
    String updateExistingLinks(HashMap<String, Object> requestMap);
    // --- Delete Operations ---
    int removeBoard(String boardId, String workspaceID);
    int removeFolder(String boardId, String workSpaceId);

    int deleteSessionCollaborationBoard(String sessionId);

    /**
     * Returns an int rather than the removed items.
     */
    int removeNode(HashMap<String, Object> requestMap);
    int removeLink(HashMap<String, Object> requestMap);
    int removeTemplate(String templateId);

    // --- Helper / Utility Operations ---
    User getLoggedInUser();
    CanvasNote saveNote(Map req);
    CanvasNote getNote(String noteId);
    String addThumbnailPath(String boardID, String thumbnailPath);
    String uploadImageToS3(String filePath);
    String saveAnonymousUser(Map req);
    String removeExternalCollaborator(String boardId, String userId);

    /**
     * Counts are keyed by string and depend on the given context and request map.
     */
    Map<String,Integer> getBoardCountByContext(String context,Map request);

    /**
     * Both template lookups by context declare a checked Exception.
     */
    Map<String, Object> findAllTemplatesRelatedToContext(String context,Map<String, Object> template) throws Exception;

    Map<String, Object> getAllTemplatesForContext( String context,String templateName) throws Exception;
}
