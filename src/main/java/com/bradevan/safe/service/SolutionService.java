/*
 * Declares the service contract for solution boards: loading solution and PI board data, searching
 * boards and listing starred or archived ones, managing item and ALM links, linking and resyncing
 * TFS projects, changing or removing epics, and editing sprints and board filters. Most methods
 * take and return String-keyed maps, while the TFS project, child item, epic and session lookups
 * return typed lists. Some operations are overloaded so they can take one map of named values
 * instead of separate String arguments.
 */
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
	/**
	 * Overloaded by getSolutionData taking a criteria map; a bare null argument is ambiguous
	 * between the two and needs a cast to compile.
	 */
	public HashMap<String, Object> getSolutionData(String id);

	public HashMap<String, Object> searchSolutionBoards(String search) throws Exception;

	public HashMap<String, Object> getArchivedSolutionBoards() throws Exception;

	public HashMap<String, Object> starABoard(Map<String, Object> data) throws Exception;

	public HashMap<String, Object> getAllAccessibleBoards(Map<String, Object> data) throws Exception;

	public HashMap<String, Object> getStarredBoards() throws Exception;

	public List<TFSProject> getSolutionAllTfsProjects(SolutionBoard solutionBoard);

	/**
	 * Takes the session board id before the solution id; the map-based overload carries its inputs
	 * as named keys instead.
	 */
	public HashMap<String, Object> getPiBoardData(String sessionBoardId, String solutionId);

	public HashMap<String, Object> createItemLinks(ArrayList<ItemLink> itemLinks, Item sourceItem, SolutionBoard solutionBoard,
			String metaMap);

	/**
	 * Unlike createItemLinks, it receives no link list, only the item, board and metaMap.
	 */
	public HashMap<String, Object> createItemLinks1(Item item, SolutionBoard solutionBoard, String metaMap);

	/**
	 * The metaMap string is passed along with the links here, in updateItemLink and in
	 * createItemLinks.
	 */
	public HashMap<String, Object> deleteItemLinks(ArrayList<ItemLink> itemLinks, String metaMap);

	public HashMap<String, Object> updateItemLink(String sessionBoardId, String itemId, ArrayList<ItemLink> itemLinks,
			String metaMap);

	public HashMap<String, Object> deleteAlmLink(Item item, String linkId, String solutionId, String almId,
			String metaMap);

	/**
	 * Its parameter list matches deleteAlmLink exactly, so Java cannot tell the two apart by
	 * arguments and they need distinct names; callers choose one by name.
	 */
	public HashMap<String, Object> deleteAlmLink1(Item item, String linkId, String solutionId, String almId,
			String metaMap);

	/**
	 * Both TFS project operations take a requestId alongside metaMap, and linking also needs the
	 * ALM account id.
	 */
	public HashMap<String, Object> linkTFSProjectWithSolution(String solutionId, String tfsProjectId, String almAccountId,
			String metaMap, String requestId);

	public HashMap<String, Object> resyncTFSProject(String projectId, String solutionId, String metaMap, String requestId);

	/**
	 * Keys may be any Collection, so either a Set or a List of ids fits.
	 */
	public List<Item> fetchChild(Collection<String> keys, SolutionBoard solutionBoard, boolean setParent);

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
	public Map<String, Object> searchSolutionBoards(String searchQuery, String tenant);

	public HashMap<String, Object> getPiBoardData(HashMap<String, Object> payload);

	public HashMap<String, Object> getSolutionData(HashMap<String, Object> criteria);

	public HashMap<String, Object> searchSolutionItems(Map<String, Object> criteria);

	public HashMap<String, Object> saveSprintSequence(Container sprint);

	public HashMap<String, Object> saveSprint(Container sprint, HashMap<String, Object> params);

	public HashMap<String, Object> deleteSprint(HashMap<String, Object> params);

	public HashMap<String, Object> updateSolutionBoardDate(HashMap<String, Object> params);

	public HashMap<String, Object> getBoardSprints(Map<String, Object> requestBody);

	public HashMap<String, Object> getBoardsMeta(HashMap<String, Object> map);

	/**
	 * The returned List of Session matches the parameter type of fetchPiBoardFilters, so this
	 * result can be passed straight in.
	 */
	public List<Session> getSolutionBoardSessions(String solutionId);

	/**
	 * Returns filters grouped into lists under String keys, whereas fetchPiBoardFilters returns an
	 * untyped map.
	 */
	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String solutionBoardId, String userId);

	public HashMap<String, Object> fetchPiBoardFilters(List<Session> sessions, String userId);
}
