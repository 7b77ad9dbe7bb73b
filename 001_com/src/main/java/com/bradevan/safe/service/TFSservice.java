/*
 * Declares the TFS integration surface. It fetches projects, metadata and work items (full
 * fetches, changes since the last sync, epics and their scores, and sub-items), and creates and
 * updates items and relation links in TFS. It also covers project webhooks, workflows and link
 * types, board and dependency filters, and email or PDF sharing data. Many calls take an
 * AlmAccount for the connection, while the three project webhook methods take a project key with a
 * username and password instead. Results come back as string-keyed HashMaps, entities, lists or
 * nothing, depending on the method.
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

public interface TFSservice {

	public String fetchTFSProjects(AlmAccount almAccount);
	
	/**
	 * This fetch declares a checked Exception, whereas the since-last-sync fetch and save variants
	 * below do not.
	 */
	public HashMap<String, Object> fetchUpdatedTFSItems(String projectKey, AlmAccount accountId, HashMap<String, Object> params) throws Exception;
	
	public HashMap<String, Object> fetchUpdatedTFSItemsSinceLastSyncTime(String boardId, AlmAccount almAccount, HashMap<String, Object> params);
	
	/**
	 * Takes the SessionBoard entity itself, where the fetch counterpart above takes only a board
	 * id string.
	 */
	public HashMap<String, Object> saveUpdatedTFSItemsSinceLastSyncTime(SessionBoard sessionboard,  AlmAccount almAccount, HashMap<String, Object> params);

	public void fetcTFSItemsforBuckets(String projectKey, Session board,AlmAccount acc) throws Exception;

	/**
	 * Receives a caller-supplied responseMap and also returns a HashMap.
	 */
	public HashMap<String, Object> fetchTFSItems(List<String> TeamIds, String projectKey, List<String> projectIds, IssueType issueType,
			TFSFilter tfsFilters, String objId, AlmAccount almAccount, HashMap<String, Object> responseMap);

	public void fetchTFSMeta(AlmAccount almAccount);

	public void compareBoardFeatures(String storyCatcherBoard, String leadBuilderBoard);
	
	public List<TFSProject> linkTFSProjectsWithSolution(String boardId, String projectId, AlmAccount almAccount, TFSProject tfsProject);
	
	public List<TFSProject> linkTFSProjectsWithSession(String boardId, String projectId, TFSProject tfsProject);
	
	/**
	 * Authenticates with a raw username and password rather than an AlmAccount, as do
	 * getWorkItemUpdateWebhook and createTfsProjectWebhook.
	 */
	public HashMap<String, Object> retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(
			String projectKey, String username, String password, String webHookServiceName);
	
	public HashMap<String, Object> getWorkItemUpdateWebhook(String projectKey, String username, String password, String webHookServiceName);

	public Item createItemInTFS(Item item, AlmAccount almAccount, boolean flag);

	public BacklogItem saveBacklogItemInTFS(BacklogItem backlogItem,Map<String, Object> data, Map<String, Object> findEndDateOfItemFromValueStreamStartDate, Map<String, Object> headers);
	
	public Item updateItemScoreInTFS(Item item, AlmAccount almAccount);
	
	public Item updateItemInTFS(Item item, AlmAccount almAccount);
	
	public boolean createWebhookInTFS(AlmAccount almAccount, String callBackUrl);
	
	public HashMap<String, Object> createTfsProjectWebhook(String projectKey, String username, String password);

	public void fetchTFSSubItems(List<String> teamIds, String projectid, List<String> projectIds, String objId, TeamContainer container, IssueType issueType, String objectId, AlmAccount almAccount, String itemObjectId, String type);
	
	public void removeRelationInTFS(String mainKey, String linkedKey, AlmAccount almAccount) throws Exception;
	
	public Item addRelationLinkInTFS(Item baseItem, AlmAccount almAccount, HashMap<String, Object> headers, Item relatedItem, ItemLink link);

	public HashMap<String, Object> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean byPassSSL);
	
	/**
	 * isFullSync is a boxed Boolean, so callers can pass null as well as true or false, and
	 * srchStartDate arrives as a String rather than a date type.
	 */
	public HashMap<String, Object> fetchTFSEpicItems(List<String> teamIds, List<String> epicIds, SolutionBoard board, TFSFilter tfsFilter, AlmAccount almAccount, String srchStartDate, Boolean isFullSync);
	
	/**
	 * Takes the same arguments as fetchTFSEpicItems except the list of epic ids.
	 */
	public HashMap<String, Object> fetchTFSEpicItemsScore(List<String> teamIds, SolutionBoard board, TFSFilter tfsFilter, AlmAccount almAccount, String srchStartDate, Boolean isFullSync);

	public List<Status> updateStatusCategory(HashMap<String, Object> headers);

	public void linkDependencyWorkflow(SessionBoard sessionBoard);

	public WorkFlow createDefaultDependencyWorkflow();
	
	public Boolean isLoggedInCompanyUser(User user);
	
	public void saveTFSLinkType(String outWard, String inWard);
	
	public ItemTypeScheme getItemTypeScheme(String iid);

	public void sendItemToTFS(Item feature, Item dependency, SessionBoard sessionBoard, boolean isAdded);

	public List<ItemLinkType> createNewKendisLinkTypes();

	public void sendEmailWithPdf(HashMap<String, Object> recipients);
	
	public void createEmailDataForSharing(HashMap<String, Object> recipientData, HashMap<String, Object> bgCssMap);
	
	public BoardFilter createBoardFilter(BoardFilter boardFilter);
	
	public void deleteBoardFilter(BoardFilter boardFilter);
	
	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String boardId, String projectId);

	public HashMap<String, List<BoardFilter>> fetchDependencyFilters(String projectId, String boardId) throws Exception;
	
	public String createDownloadPDFData(String boardId);

	/**
	 * The item arrives as an untyped Object, so an implementation has to check its runtime type
	 * before using it.
	 */
	public boolean checkDependencyStatusUpdateOnItemStatusUpdate(Object o, String sId,
			List<ItemLinkType> dependencyLinkTypes, String sessionId, Session session);

	/**
	 * Takes a raw Map of nodes, so the compiler does not check key and value types.
	 */
	public void saveBulkLinks(Map nodes) throws Exception;

	public TFSProject linkTFSProjectsWithAlm(String ownerId, String projectId, TFSProject tfsProject);

	/**
	 * Declares the specific BradevanJiraException instead of a general Exception.
	 */
	public HashMap<String, Object> resyncIterationPathsOfProject(String boardId, String projectId) throws BradevanJiraException;

	/**
	 * Takes and returns a raw HashMap, so the compiler does not type its keys or values.
	 */
	public HashMap copyFilter(HashMap sp) throws Exception;
}
