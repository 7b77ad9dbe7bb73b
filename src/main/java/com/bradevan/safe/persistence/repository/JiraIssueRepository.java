/*
 * Spring Data MongoDB repository for JiraIssue documents grouped by session board. Derived finders
 * narrow issues by Jira filter, by whether they have a Jira parent, by the item type they are to
 * be converted into and by conversion status. Derived deletes clear them by board, filter, key or
 * Jira id. One delete uses an explicit query because name derivation cannot express the grouping
 * it needs.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface JiraIssueRepository extends MongoRepository<JiraIssue, String> {
    public ArrayList<JiraIssue> findByVersionIdAndRoadmapItemId(String versionId, String roadmapItemId);

    public List<JiraIssue> findByConvertedToItem(Boolean convertedToItem);

    /**
     * Sorts ascending by itemTypeTobeConvertedInto so issues of one target type stay together
     * across pages; returning a Page also runs a count query for the total.
     */
    public Page<JiraIssue> findByConvertedToItemAndSessionBoardIdOrderByItemTypeTobeConvertedInto(Boolean convertedToItem, String sessionBoardId, Pageable pageable);

    public List<JiraIssue> findByConvertedToItemAndSessionBoardIdOrderByItemTypeTobeConvertedInto(Boolean convertedToItem, String sessionBoardId);

    /**
     * Single result: returns null when absent and throws if the board holds the same jiraId twice.
     */
    public JiraIssue findByJiraIdAndSessionBoardId(String jiraId, String sessionBoardId);

    public List<JiraIssue> findBySessionBoardId(String sessionBoardId);

    public void deleteBySessionBoardIdAndConvertedToItem(String sessionBoardId, Boolean convertedToItem);

    public void deleteByVersionIdAndRoadmapItemId(String versionId, String roadmapItemId);

    public void deleteBySessionBoardId(String sessionBoardId);

    public void deleteBySessionBoardIdAndJiraFilterId(String sessionBoardId, String jiraFilterId);

    public void deleteBySessionBoardIdAndJiraIdIn(String sessionBoardId, Set<String> jiraIds);

    /**
     * Written out because a derived name with Or groups as (board and jiraId) or jiraParentId,
     * which would also match other boards; here the board condition covers both branches. With
     * jiraIds {A} and jiraParentIds {A}, issue A and all of its children on that board are
     * deleted.
     */
    @Query(value = "{ 'sessionBoardId' : ?0, '$or' : [ { 'jiraId' : { '$in' : ?1 } }, { 'jiraParentId' : { '$in' : ?2 } } ] }", delete = true)
    public void deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn(String sessionBoardId, Set<String> jiraIds, Set<String> jiraParentIds);

    public void deleteBySessionBoardIdAndKey(String sessionBoardId, String key);

    public List<JiraIssue> findBySessionBoardIdAndJiraFilterId(String sessionBoardId, String jiraFilterId);

    /**
     * IsNull also matches issues with no jiraParentId field, which yields the top-level issues of
     * a filter; the IsNotNull variants below yield the child issues.
     */
    public List<JiraIssue> findBySessionBoardIdAndJiraFilterIdAndJiraParentIdIsNull(String sessionBoardId, String jiraFilterId);

    public List<JiraIssue> findBySessionBoardIdAndJiraFilterIdAndItemTypeTobeConvertedInto(String sessionBoardId, String jiraFilterId, String itemTypeTobeConvertedInto);

    public List<JiraIssue> findBySessionBoardIdAndJiraFilterIdAndJiraParentIdIsNullAndItemTypeTobeConvertedInto(String sessionBoardId, String jiraFilterId, String itemTypeTobeConvertedInto);

    public List<JiraIssue> findBySessionBoardIdAndJiraFilterIdAndJiraParentIdIsNotNull(String sessionBoardId, String jiraFilterId);

    public List<JiraIssue> findBySessionBoardIdAndJiraFilterIdAndJiraParentIdIsNotNullAndItemTypeTobeConvertedInto(String sessionBoardId, String jiraFilterId, String itemTypeTobeConvertedInto);

    public List<JiraIssue> findBySessionBoardIdAndJiraIdIn(String sessionBoardId, Set<String> jiraIds);

    public List<JiraIssue> findBySessionBoardIdAndJiraIdInAndItemTypeTobeConvertedInto(String sessionBoardId, Set<String> jiraIds, String itemTypeTobeConvertedInto);

    public List<JiraIssue> findBySessionBoardIdAndJiraIdInAndJiraParentIdIsNotNull(String sessionBoardId, Set<String> jiraIds);

    public List<JiraIssue> findBySessionBoardIdAndJiraParentIdIn(String sessionBoardId, Set<String> jiraParentIds);
}
