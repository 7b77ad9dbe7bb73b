/*
 * Declares the storage operations for graph boards and their nodes, links and templates. Boards
 * and templates are addressed by id strings, some reads also take a tenant, and node and link
 * changes take a HashMap of parameters whose keys each implementation decides. Board and template
 * removals return the Mongo driver's WriteResult, while node and link removals return an int.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.WriteResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface GraphRepository {

    public List<Map> findAllBoards();

    public Map findBoardById(String boardId, String tenant);

    public List<Map> findNodesByBoradId(String boardId, String tenant) throws Exception;

    public List<Map> findLinksByBoardId(String boardId, String tenant);

    public void saveBoard(String board);

    public List<Map> saveNode(HashMap<String, Object> params);

    public List<Map> saveLink(HashMap<String, Object> params);

    public List<Map> findTemplatesByUserId(String userId);

    public Map findTemplateById(String templateId);

    public void saveAllNodes(HashMap<String, Object> params);

    public void saveAllLinks(HashMap<String, Object> params);

    public String updateBoard(Map board);

    public List updateNode(HashMap<String, Object> params);

    public List updateLink(HashMap<String, Object> params);

    public WriteResult removeBoard(String boardId);

    public int removeNode(HashMap<String, Object> params);

    public int removeLink(HashMap<String, Object> params);

    public String saveTemplate(String boardId, Map template);

    public WriteResult removeTemplate(String boardId, String id);

}
