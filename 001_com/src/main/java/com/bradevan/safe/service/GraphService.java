/*
 * Declares operations on canvas boards, folders, nodes, links, templates, notes, share tokens and
 * collaborators. It has only signatures. Most write operations take raw Map or HashMap payloads
 * whose keys are not checked by the compiler. Remove operations return an int, while save and
 * update operations return entities, maps, strings or plain Object.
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
	List<Map> findAllBoards() ;
	CanvasBoard findBoardById(String key, String userId);
    Boolean findStarredBoardById(String boardId, String userId);
	CanvasFolder findFolderById(String key);
	List<CanvasBoard> findBoardByUserId(String userId);
    List<CanvasBoard> findSharedBoardByUserId(String userId);
	/**
	 * The requestMap is a raw Map, so its expected keys are known only to the implementation.
	 */
	List<CanvasBoard> findCollabBoardsById(String userId, Map requestMap);
	List<CanvasFolder> findFolderByUserId(String userId);
	ArrayList<CanvasBoard> findBoardPreferencesByUserId(String linkPermission);
	List<User> getCompanyUsers();

    List<WorkSpaceAccessRole> getLoggedInUserAccessRoles();
	List<Map> findNodesByBoradId(String boardId, String userId) throws Exception;
	List<Map> findLinksByBoradId(String boardId, String userId);
	/**
	 * Returns the board version as a Long rather than updating it silently.
	 */
	Long incrementBoardVersion(String boardId, String userId);
	Object saveBoard(Map boardObj);
	public CanvasFolder saveFolder(Map folderData);
	CanvasBoard addBoardPermission(Map permissionRequestData) ;
	CanvasBoard markBoardFavorite(Map favoriteObjInfo);
	CanvasBoard lockUnlockBoard(String boardId);
	CanvasBoard archiveUnarchiveBoard(String boardId);
	CanvasBoard duplicateBoard(Map boardData) ;
    CanvasBoard duplicateTemplate(Map boardData);
    String removeCollaborator(String boardId, String userId);
	List<Map> saveNode(HashMap<String, Object> nodeData);
	List<Map> saveLink(HashMap<String, Object> nodeData);
	List<Map> restoreItem(HashMap<String, Object> nodeData);


    CanvasBoard saveTemplate(Map templateInfo);

	Object updateTemplate(Map templateData);

    List<CanvasBoard> findTemplatesByUserId(String userId);

    List<CanvasBoard> findSystemTemplatesByUserId(String userId);


	List<CanvasBoard> getSystemTemplates();
    /**
     * Takes the token lifetime in days as an int, plus a port string, and returns a list of
     * PublicLinks.
     */
    List<PublicLinks> generateShareBoardToken(String boardId, int noofdays, String userId, String port);

    Map findTemplateById(String templateId);


	Object saveBoardUsingTemplate(Map boardObj);

	void saveAllNodes(HashMap<String, Object> data);
	void saveAllLinks(HashMap<String, Object> data);

	CanvasBoard updateBoard(Map boardData);
	CanvasFolder updateFolder(Map folderData);
	String updateBoardUrl(String boardId, String url);

    List updateNode(HashMap<String, Object> nodeData);

    List updateLink(HashMap<String, Object> nodeData);
	String updateExistingNodes(HashMap<String, Object> nodeData);
	String updateExistingLinks(HashMap<String, Object> nodeData);
	/**
	 * The removal methods up to removeTemplate return an int rather than a boolean, so callers
	 * receive a number, not just success or failure.
	 */
	int removeBoard(String key, String userId) ;
	int removeFolder(String key, String userId);
	int deleteSessionCollaborationBoard(String sessionId);
	int removeNode(HashMap<String, Object> nodeData);
	int removeLink(HashMap<String, Object> nodeData);
	int removeTemplate(String key);

	Object applyTemplate(Map templateData);
	User getLoggedInUser();

	CanvasNote saveNote(Map notedata);

	CanvasNote getNote(String noteId);


    String addThumbnailPath(String boardId, String path);

    /**
     * Takes the thumbnail as a String and returns a String, so both the input encoding and the
     * result format are left to the implementation.
     */
    String uploadImageToS3(String thumbnailData);

    Object createBoardUsingCollaborationLink(Map requestData);

    String saveAnonymousUser(Map requestData);

	String removeExternalCollaborator(String boardId, String email);

	/**
	 * Board ids arrive as one String rather than a list, and the result maps string keys to
	 * Integer counts.
	 */
	Map<String, Integer> getBoardCountByContext(String boardIds, Map requestMap);
}
