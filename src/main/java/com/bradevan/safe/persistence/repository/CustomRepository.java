/*
 * Declares MongoDB operations that sit outside the derived-query repositories, so each method
 * needs an implementing class. Most return void and take one or more ids with a new value, a flag
 * or a Class token naming the entity type to change. A few return lookups, reports as raw Maps,
 * sequence values or a driver WriteResult. The interface also exposes a getter and setter for a
 * MongoTemplate, and its type parameter T is used only by saveItem.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.WriteResult;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

public interface CustomRepository<T> {

	/**
	 * Paired with setMongoTemplate below, so the template can be read or replaced on an existing
	 * instance.
	 */
	public MongoTemplate getMongoTemplate();
	public void setMongoTemplate( MongoTemplate mongoTemplate );
	public void saveItem(T item);
    public void updateSessionBoardsParent(String oldBoardId, String newParentBoardId);
    public void setSessionBoardParent(String sessionBoardId, String parentId);
    public void lockSessionBoard(String sessionBoardId, Boolean lock);

    public User findUserByAlmAccount(String id, String almAccount);
    /**
     * The Class argument picks the entity type, so one signature covers every entity class a
     * caller passes; setRowStatus, setActive, incrementValue and setBulkArchive follow the same
     * pattern.
     */
    public void setArchive(String id, Boolean archive, Class c);

    public void setRowStatus(String id, int rowStatus,Class c);
    public void setActive(String id, String cid, boolean active, Class c);

    /**
     * Unlike the other update methods it returns the driver's WriteResult, which lets a caller
     * check how many documents the increment touched.
     */
    public WriteResult incrementValue(String id, String field, Number value, Class c);

    public void removeUserFromGroups(String userId);

    /**
     * Shares its name with the one-argument overload below but returns a User, so the number of
     * arguments decides the result type.
     */
    User findAlmUserByLoggedInUserId(String loggedInUserID, String almUsername);

    /**
     * Takes a team container id and returns an Item in that container, not a User.
     */
    public Item findAlmUserByLoggedInUserId(String containerId);
    
    public void getSubItemEstimatesAndUpdateInParent(String id);
    
    public void updateItemStoryPoints(String id, Double storyPoints);

    public void removeItemsJraFilterId(String jiraFilterId, String sessionBoardId);

    public void updateActiveSessionBoard(String sessionId, String sessionBoardId);

    public List<User> findUnarchviedUsersByCompany(String cid);

    public List<User> findActiveUsersByCompany(String cid);

    /**
     * Bulk form of setArchive: one archive flag applies to every id in the list, with the Class
     * argument naming the entity type.
     */
    public void setBulkArchive(List<String> ids, boolean archive, Class c);

    public void setBulkArchiveUserStoriesByParent(Item parentItem, boolean archive);

    /**
     * Takes a list of parent items plus the SessionBoard, whereas
     * setBulkArchiveUserStoriesByParent takes a single Item and no board.
     */
    public void setBulkArchiveUserStoriesByParents(List<Item> parentItem, SessionBoard sessionBoard, boolean archive);

    /**
     * Sets the converted-to-item flag on the given Jira issues.
     */
    public void setJiraIssueConvertedToItem(List<ObjectId> jiraIssueIds, boolean convertToItem);

    /**
     * Updates the team sequence of the given board.
     */
    public void updateTeamSequenceByBoardId(String boardId, String[] teamSequence);

    public void markDefaultWorkFlow(String workFlowId);

    public void updateJiraNotifySetting(String sessionId, Boolean enabled);

    public void updateAlmErrorFlag(String itemId, boolean error);
    public void fixMultiCompanyIssueForNordea();

    public List<WorkFlow> findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven(String workflowType);

    public void updateAlmAccountWebhookURL(String almAccount, String webhookURL);
    public void updateDependencyCountInSession(String sessionId, int count);

	public void addCustomIdInDependency(List<String> jiraKeys);

    public void updatePaymentPackageConfig(String key , Boolean value);
    /**
     * Returns the value as a String, so callers that need a number must parse it.
     */
    public String getNextSeq(String name, Integer initVal, Integer interval);

    public String generateKey(String issueType);

    public WorkFlow createDefaultWorkflow(String workFlowTitle, String workFlowType);
    public void updateMultipleItemLinkOnAlmLinking(List<ItemLink> itemLinks);
    public void updateItemLinkOnAlmLinking(ItemLink itemLink, String linktype);

    public void deleteItemLink(ItemLink itemLink);

    /**
     * Overloaded: this form takes one link id and returns one ItemLink, and the next takes a list
     * of ids and returns a list.
     */
    public ItemLink getItemLink(String linkId);

    public List<ItemLink> getItemLink(List<String> linkIds);

    public List<ItemJiraDependency> getJiraDependencyBySourceAndTargetId(String sourceItemId, String targetItemId);

    public List<CanvasBoard> getKendisSystemTemplates(Boolean templatesFor);

    public void updateItemAlmRevision(String itemId, String almRevision);

    public void updateJiraDependencyStatusOnItemStatus(Map<String, Set> itemsIdByStatusId,
                                                   Map<String, Status> statusIdVsStatus,
                                                   String tenant);

    public List<CanvasBoard> getSystemTemplates(Boolean templatesForSystemSafeSPSetup);

    public SessionBoard getSessionBoardbyId(String sessionBoardId);

    public PiSystemRole findSystemRoleByTitle(String title);

    public void findActivityUpToDate(String sessionBoardId, Date date);

    public void updateAlmErrorFlagBulk(List<ObjectId> ids, boolean enable);

    public void enableAlmAccountsDebugMode(boolean enable);

    void deleteAttachmentFromWorkspace(String workspaceId, String id);
    public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User loggedInUser);

    void updateExternalLinksTitle(String key, String title);
     void updateExternalLinksPresent(String key, boolean present);
    void updateCustomization(String key, Boolean customzied);

    /**
     * These report builders take raw ArrayLists and return raw Maps, so element and entry types go
     * unchecked at compile time; only the feature-tab variant declares throws Exception.
     */
    Map calculateDataForFeatureDependenciesBySessions(ArrayList sessionBoards);

    Map calculateDataForFeatureDependenciesByTeams(ArrayList boards);

    Map calculateDataForFeatureDependenciesByFeatureTab(ArrayList links, ArrayList boards) throws Exception;

    /**
     * Declares throws Exception, so every caller must catch or rethrow it, as with
     * findAllSolutionBoardStatus and calculateDataForFeatureDependenciesByFeatureTab.
     */
    boolean checkFilterNameExists(String sessionId, String filterName) throws Exception;
	public void createDefaulBuckets();

    void updateSosReminderSent(String id);

    public TFSAlmConfigurations findTeamMappingByConfigurationId(String configId);

    public List<BoardFilter> findDependencyFiltersBySessionAndUser(String sessionId, String userId);

    public List<Status> findAllSolutionBoardStatus(List<String> statusTypes, String tenant) throws Exception;

    public Map<String, List<String>> findSolutionBoardWithAlmFilter(String id);

    void markStatusAsDelete(Collection<Object> id, String boardType, String tenant);

    public List<Company> findActiveCompaines();

    /**
     * Takes a list of companies, such as the one findActiveCompaines returns, and gives back a
     * list of Strings.
     */
    public List<String> getActiveAlmAccounts(List<Company> activeCompanies);

    /**
     * Takes the same arguments as findAndRemoveEmptyCards below, which returns a Map of
     * String-array lists instead of nothing.
     */
    public void removeEmptyCards(Collection<String> parentIds, String cid, String tenant);

    public Map<String, List<String[]>> findAndRemoveEmptyCards(Collection<String> parentIds, String cid, String tenant);
}
