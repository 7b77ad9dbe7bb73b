package com.bradevan.safe.persistence.repository;

import com.mongodb.WriteResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not a Spring Data repository, so nothing is derived from method names and every method needs an
 * implementing class.
 */
public interface GraphRepository {

    public List<Map> findAllBoards();

    public Map findBoardById(String boardId, String userId);

    /**
     * Unlike the other finders, this one may throw a checked exception.
     */
    public List<Map> findNodesByBoradId(String boardId, String userId) throws Exception;

    public List<Map> findLinksByBoardId(String boardId, String userId);

    public void saveBoard(String boardId);

    public List<Map> saveNode(HashMap<String, Object> node);

    public List<Map> saveLink(HashMap<String, Object> link);

    public List<Map> findTemplatesByUserId(String userId);

    public Map findTemplateById(String templateId);

    public void saveAllNodes(HashMap<String, Object> nodeId);

    public void saveAllLinks(HashMap<String, Object> link);

    public String updateBoard(Map board);

    public List updateNode(HashMap<String, Object> node);

    public List updateLink(HashMap<String, Object> link);

    /**
     * Returns the driver's WriteResult, so callers read the outcome from it.
     */
    public WriteResult removeBoard(String boardId);

    /**
     * Returns an int instead of a driver result.
     */
    public int removeNode(HashMap<String, Object> node);

    public int removeLink(HashMap<String, Object> link);

    public String saveTemplate(String userId, Map template);

    public WriteResult removeTemplate(String templateId, String userId);

}
