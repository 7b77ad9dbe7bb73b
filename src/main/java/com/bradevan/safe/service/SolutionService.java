package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementations hand results back as String-keyed maps, so callers read values by key name and
 * cast them.
 */
public interface SolutionService {
	public HashMap<String, Object> getSolutionData(String id);

	public HashMap<String, Object> searchSolutionBoards(String query) throws Exception;

	public HashMap<String, Object> getArchivedSolutionBoards() throws Exception;

	public HashMap<String, Object> starABoard(Map<String, Object> data) throws Exception;

	public HashMap<String, Object> getAllAccessibleBoards(Map<String, Object> data) throws Exception;

	public HashMap<String, Object> getStarredBoards() throws Exception;

	public List<TFSProject> getSolutionAllTfsProjects(SolutionBoard solutionBoard);

	public HashMap<String, Object> getPiBoardData(String solutionId, String piId);

	public HashMap<String, Object> createItemLinks(ArrayList<ItemLink> itemLinks, Item sourceItem, SolutionBoard solution,
			String itemCreatedBasedOn);

	public HashMap<String, Object> createItemLinks1(Item sourceItem, SolutionBoard solution, String itemCreatedBasedOn);

	/**
	 * The access string is passed along with the links here and in updateItemLink, not with
	 * createItemLinks.
	 */
	public HashMap<String, Object> deleteItemLinks(ArrayList<ItemLink> itemLinks, String access);

	public HashMap<String, Object> updateItemLink(String itemId, String type, ArrayList<ItemLink> itemLinks,
			String access);

	public HashMap<String, Object> deleteAlmLink(Item sourceItem, String itemType, String sourceTfsId, String boardId,
			String itemsType);

	public HashMap<String, Object> deleteAlmLink1(Item sourceItem, String itemType, String piId, String trainId,
			String trainName);

	public HashMap<String, Object> linkTFSProjectWithSolution(String boardId, String projectId, String projectName,
			String url, String token);

	public HashMap<String, Object> resyncTFSProject(String boardId, String projectId, String url, String token);

	public List<Item> fetchChild(Collection<String> epicFeatures, SolutionBoard solutionBoard, boolean isFeature);

	/**
	 * Only changeEpic, not removeEpic, declares Exception, so callers must handle it for this call
	 * alone.
	 */
	public List<EpicFeature> changeEpic(HashMap<String, Object> data)  throws Exception;
	
	public List<EpicFeature> removeEpic(HashMap<String, Object> data);

	
	/**
	 * This overload returns a Map and declares no checked exception, unlike the one-argument
	 * searchSolutionBoards, which callers must wrap for Exception.
	 */
	public Map<String, Object> searchSolutionBoards(String boardName, String owner);

	public HashMap<String, Object> getPiBoardData(HashMap<String, Object> payload);

	public HashMap<String, Object> getSolutionData(HashMap<String, Object> criteria);

	public HashMap<String, Object> searchSolutionItems(Map<String, Object> criteria);

	public HashMap<String, Object> saveSprintSequence(Container sprint);

	public HashMap<String, Object> saveSprint(Container sprint, HashMap<String, Object> params);

	public HashMap<String, Object> deleteSprint(HashMap<String, Object> params);

	public HashMap<String, Object> updateSolutionBoardDate(HashMap<String, Object> params);

	public HashMap<String, Object> getBoardSprints(Map<String, Object> requestBody);

	public HashMap<String, Object> getBoardsMeta(HashMap<String, Object> map);

	public List<Session> getSolutionBoardSessions(String solutionId);

	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String solutionBoardId, String userId);

	public HashMap<String, Object> fetchPiBoardFilters(List<Session> sessions, String userId);
}
