/*
 * Declares the canvas-board contract covering boards, folders, nodes, links, templates, notes,
 * collaborators and share links, grouped into fetch, sync, update, delete and helper operations.
 * Most write operations take raw Map or HashMap payloads, so the expected keys are fixed by
 * implementations rather than by these signatures. Some lookups are scoped by a tenant argument
 * and others by id alone. Several methods return Object or raw collections, which leaves casting
 * to the caller.
 */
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

public interface GraphService {

    // --- Fetch Operations ---
    List<Map> findAllBoards();
    /**
     * Scoped by tenant as well as board id when a tenant is given, unlike findFolderById, which
     * takes only the folder id.
     */
    CanvasBoard findBoardById(String id, String tenant);
    /**
     * Returns the Boolean wrapper rather than boolean, so callers that unbox it should allow for
     * null.
     */
    Boolean findStarredBoardById(String boardId, String userId);
    CanvasFolder findFolderById(String folderId);

    List<CanvasBoard> findBoardByUserId(String userId);
    List<CanvasBoard> findSharedBoardByUserId(String userId);
    List<CanvasBoard> findCollabBoardsById(String boardId, Map rq);
    List<CanvasFolder> findFolderByUserId(String userId);
    /**
     * Declared as ArrayList rather than List, unlike the other user-scoped finders.
     */
    ArrayList<CanvasBoard> findBoardPreferencesByUserId(String userId);
    List<User> getCompanyUsers();
    List<WorkSpaceAccessRole> getLoggedInUserAccessRoles();
    /**
     * The method name spelling is used as declared. Unlike the matching links lookup, this one
     * declares a checked Exception.
     */
    List<Map> findNodesByBoradId(String boardId, String tenant) throws Exception;
    List<Map> findLinksByBoradId(String boardId,String tenant);
    /**
     * Tenant-scoped like the node and link lookups, and returns the version as a Long.
     */
    Long incrementBoardVersion(String boardId, String tenant);
    /**
     * These save operations return Object, so callers must cast the result to the type they
     * expect.
     */
    Object saveBoard(Map map);
    Object saveBoardUsingTemplate(Map map);
    Object createBoardUsingCollaborationLink(Map reqObj);
    /**
     * The only one of these create and save operations that declares a checked Exception.
     */
    Object applyTemplate(Map reqObj) throws Exception;
    CanvasFolder saveFolder(Map req);

    CanvasBoard addBoardPermission(Map req);
    CanvasBoard markBoardFavorite(Map req);
    CanvasBoard lockUnlockBoard(String boardId);
    CanvasBoard archiveUnarchiveBoard(String boardId);
    CanvasBoard duplicateBoard(Map req);
    CanvasBoard duplicateTemplate(Map req);
    String removeCollaborator(String boardId, String userId);
    /**
     * Node, link and restore writes share the HashMap<String, Object> payload type and return a
     * list of raw maps.
     */
    List<Map> saveNode(HashMap<String, Object> requestMap);
    List<Map> saveLink(HashMap<String, Object> requestMap);
    List<Map> restoreItem(HashMap<String, Object> requestMap);
    CanvasBoard saveTemplate(Map req);
    Object updateTemplate(Map req);

    List<CanvasBoard> findTemplatesByUserId(String userId);
    List<CanvasBoard> findSystemTemplatesByUserId(String userId);
    List<CanvasBoard> getSystemTemplates();
    List<CanvasBoard> findTemplatesCollaborationType(String collabType) throws Exception;
    /**
     * code is a primitive int and always has a value. The result is a list of PublicLinks, not a
     * single token.
     */
    List<PublicLinks> generateShareBoardToken(String boardId, int code, String value, String params);
    Map findTemplateById(String templateId);

    List<CanvasBoard> findTemplatesByCreatedFromBoard(String boardId) throws Exception;
    // --- Sync Operations ---
    void saveAllNodes(HashMap<String, Object> requestMap);
    /**
     * Bulk sync returns void, unlike saveNode and saveLink, which return the saved maps.
     */
    void saveAllLinks(HashMap<String, Object> requestMap);

    // --- Update Operations ---
    CanvasBoard updateBoard(Map req);
    CanvasFolder updateFolder(Map req);
    String updateBoardUrl(String boardId, String url);
    /**
     * updateNode and updateLink return a raw List with no element type.
     */
    List updateNode(HashMap<String, Object> node);
    List updateLink(HashMap<String, Object> params);
    /**
     * The bulk update variants return a String instead of the updated records.
     */
    String updateExistingNodes(HashMap<String, Object> requestMap);
    String updateExistingLinks(HashMap<String, Object> requestMap);
    // --- Delete Operations ---
    int removeBoard(String boardId, String parentFolderId);
    /**
     * Removal methods report an int, including removeBoard and the node, link and template
     * removals below.
     */
    int removeFolder(String id, String parentFolderId);

    int deleteSessionCollaborationBoard(String id);

    int removeNode(HashMap<String, Object> requestMap);
    int removeLink(HashMap<String, Object> requestMap);
    int removeTemplate(String templateId);

    // --- Helper / Utility Operations ---
    User getLoggedInUser();
    CanvasNote saveNote(Map req);
    CanvasNote getNote(String boardId);
    String addThumbnailPath(String bitmap, String boardId);
    /**
     * Both the image data and the result are passed as Strings.
     */
    String uploadImageToS3(String data);
    String saveAnonymousUser(Map req);
    String removeExternalCollaborator(String boardId, String accessToken);

    /**
     * Counts are keyed by string and depend on the given id and the context in the payload.
     */
    Map<String,Integer> getBoardCountByContext(String id,Map payload);

    /**
     * Both template lookups by context return an untyped map and declare a checked Exception.
     */
    Map<String, Object> findAllTemplatesRelatedToContext(String collabType,Map<String, Object> payload) throws Exception;

    Map<String, Object> getAllTemplatesForContext( String contextId,String context) throws Exception;
}
