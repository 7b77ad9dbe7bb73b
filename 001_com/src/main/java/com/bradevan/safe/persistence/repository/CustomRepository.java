/*
 * Declares persistence operations that cannot be derived from method names. They cover partial
 * updates of flags, status, archive state and counters, bulk updates over id lists, sequence and
 * key generation, and calculations returning untyped maps. The MongoTemplate accessor pair lets
 * the template be set on, or read from, the implementing class. Only saveItem uses the type
 * parameter; every other method fixes its own entity types.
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

public interface CustomRepository<T> {
	MongoTemplate getMongoTemplate();
	void setMongoTemplate(MongoTemplate mongoTemplate);
	void saveItem(T entity);
	void updateSessionBoardsParent(String sessionId, String itemId);
	void setSessionBoardParent(String sessionBoardId, String itemId);
	void lockSessionBoard(String sessionBoardId, Boolean lock);
	User findUserByAlmAccount(String almAccountId, String binaryTypeId);
	/**
	 * The Class argument states which entity type the id belongs to, so one method can set the
	 * archive flag for several entity types.
	 */
	void setArchive(String enitityId, Boolean archive, Class modelClass);
	void setRowStatus(String enitityId, int rowStatus, Class modelClass);
	void setActive(String almAccount, String userId, boolean status, Class modelClass);
	/**
	 * Returns the driver's WriteResult, whose count of affected documents tells the caller whether
	 * the id matched.
	 */
	WriteResult incrementValue( String itemId, String fieldName, Number value, Class className );
	void removeUserFromGroups(String userId);
	User findAlmUserByLoggedInUserId(String loggedInUserId, String almAccountId);
	/**
	 * Overloads the two-argument form by parameter list: this one takes an item id and returns an
	 * Item rather than a User.
	 */
	Item findAlmUserByLoggedInUserId(String itemId);
	void getSubItemEstimatesAndUpdateInParent(String itemId);
	void updateItemStoryPoints(String id, Double estimation);
	public void removeItemsJraFilterId(String JiraFilterId, String itemId);
	void updateActiveSessionBoard(String sessionBoardId, String boardId);
	List<User> findUnarchviedUsersByCompany(String companyId);
	List<User> findActiveUsersByCompany(String companyId);
	/**
	 * Bulk form of setArchive: one archive value applies to every id in the list.
	 */
	void setBulkArchive(List<String> ids, boolean archive, Class modelClass);
	void setBulkArchiveUserStoriesByParent(Item item, boolean archive);
	void setBulkArchiveUserStoriesByParents(List<Item> items, SessionBoard sessionBoard, boolean archive);
	/**
	 * Takes ObjectId values, unlike most id parameters here, so callers convert String ids first.
	 */
	void setJiraIssueConvertedToItem(List<ObjectId> jiraIssueIds, boolean converted);
	void updateTeamSequenceByBoardId(String sessionBoardId, String[] nodeIds);
	void markDefaultWorkFlow(String workFlowId);
	void updateJiraNotifySetting(String settingId, Boolean jiraNotify);
	void updateAlmErrorFlag(String almAccountId, boolean error);
	void fixMultiCompanyIssueForNordea();
	List<WorkFlow> findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven(String workflowType);
	void updateAlmAccountWebhookURL(String almAccountId, String webhookURL);
	void updateDependencyCountInSession(String sessionId, int dependenciesCount);
	void addCustomIdInDependency(List<String> customIds);
	public String getNextSeq(String seqName, Integer seqlen, Integer seqSuffix);
	public String generateKey(String tenant);
	void updatePaymentPackageConfig(String companyId, Boolean value);
    WorkFlow createDefaultWorkflow(String tenantName, String workflowType);
    void updateMultipleItemLinkOnAlmLinking(List<ItemLink> itemLinks);
    void updateItemLinkOnAlmLinking(ItemLink itemLink, String almLinkId);
    void deleteItemLink(ItemLink itemLink);
	ItemLink getItemLink(String id);
	/**
	 * Overloads getItemLink: one id gives one ItemLink, a list of ids gives a list.
	 */
	List<ItemLink> getItemLink(List<String> toBeDeletedItemLinks);
	List<ItemJiraDependency> getJiraDependencyBySourceAndTargetId(String id, String id2);

    List<CanvasBoard> getKendisSystemTemplates(Boolean archived);

	void updateItemAlmRevision(String itemId, String revision);

	/**
	 * The raw Set values and Map types leave element types unchecked, so values read from them
	 * need casts.
	 */
	void updateJiraDependencyStatusOnItemStatus	(Map<String, Set> deliveredItemIdToDependencyMap, Map<String, Status> acceptedStatusMaps, String workflowType);

    List<CanvasBoard> getSystemTemplates(Boolean archived);

	SessionBoard getSessionBoardbyId(String sessionId);

	PiSystemRole findSystemRoleByTitle(String role);

	void findActivityUpToDate(String companyId, Date estimateDate);

	/**
	 * Bulk form of updateAlmErrorFlag, taking ObjectId values rather than a single String id.
	 */
	void updateAlmErrorFlagBulk(List<ObjectId> almAccounts, boolean error);

    void enableAlmAccountsDebugMode(boolean enable);

	public void deleteAttachmentFromWorkspace(String workspaceId,String attachmentId);

    List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user);

	void updateExternalLinksTitle(String id, String title);

	void updateExternalLinksPresent(String id, boolean isPresent);

	void updateCustomization(String id,Boolean customization);

    /**
     * Returns a raw Map, so callers cast the values they read; the ArrayList parameter is raw too.
     */
    Map calculateDataForFeatureDependenciesBySessions(ArrayList sessionIds);

    Map calculateDataForFeatureDependenciesByTeams(ArrayList teamsIds);

    /**
     * Declares a checked Exception, so every caller must catch or rethrow it.
     * checkFilterNameExists does the same.
     */
    Map calculateDataForFeatureDependenciesByFeatureTab(ArrayList sessionIds, ArrayList teamsIds) throws Exception;

    boolean checkFilterNameExists(String name,  String sessionBoardId) throws Exception;
	void createDefaulBuckets();
	void updateSosReminderSent(String id);
	TFSAlmConfigurations findTeamMappingByConfigurationId(String currentId);
	List<BoardFilter> findDependencyFiltersBySessionAndUser(String sessionId, String userId);

	List<Company> findActiveCompaines();

	/**
	 * Takes Company entities, not ids, and returns a list of strings.
	 */
	List<String> getActiveAlmAccounts(List<Company> companyIds);

}
