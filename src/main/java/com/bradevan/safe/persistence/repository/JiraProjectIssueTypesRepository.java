/*
 * Spring Data MongoDB repository for JiraProjectIssueTypes documents, keyed by ALM account and
 * Jira project id or key. A fromBacklog flag separates backlog records from the others, and the
 * style finders load only the style and project key.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface JiraProjectIssueTypesRepository extends MongoRepository<JiraProjectIssueTypes, String> {
    public List<JiraProjectIssueTypes> findByAlmAccountIdAndJiraProjectId(String almAccountId, String jiraProjectId);

    public List<JiraProjectIssueTypes> findByAlmAccountIdAndJiraProjectKeyIn(String almAccountId, List<String> projectKeys);

    public List<JiraProjectIssueTypes> findByAlmAccountIdInAndJiraProjectKeyIn(List<String> almAccountIds, List<String> projectKeys);

    public List<JiraProjectIssueTypes> findByJiraProjectId(String jiraProjectId);

    public JiraProjectIssueTypes findByAlmAccountIdAndJiraProjectKey(String almAccountId, String jiraProjectKey);

    public List<JiraProjectIssueTypes> findByAlmAccountId(String almAccountId);

    /**
     * IsTrue matches only documents whose fromBacklog is true; a missing field does not count.
     */
    public List<JiraProjectIssueTypes> findByAlmAccountIdAndFromBacklogIsTrue(String almAccountId);

    /**
     * Spring Data ignores the words between find and By, so these methods filter only on the
     * criteria after By; the projection keeps style and jiraProjectKey and leaves every other
     * field unset.
     */
    @Query(fields = "{ 'style' : 1, jiraProjectKey : 1}")
    public List<JiraProjectIssueTypes> findProjectStyleByAlmAccountId(String almAccountId);

    @Query(fields = "{ 'style' : 1, jiraProjectKey : 1}")
    public List<JiraProjectIssueTypes> findProjectStyleByAlmAccountIdAndJiraProjectKeyIn(String almAccountId, List<String> projectKeys);

    @Query(fields = "{ 'style' : 1, jiraProjectKey : 1}")
    public JiraProjectIssueTypes findProjectStyleByAlmAccountIdAndJiraProjectKey(String almAccountId, String jiraProjectKey);

    /**
     * Deletes only the backlog records of the project and leaves other records with the same
     * account and project id in place.
     */
    public void deleteByAlmAccountIdAndJiraProjectIdAndFromBacklogIsTrue(String almAccountId, String jiraProjectId);

    JiraProjectIssueTypes findByAlmAccountIdAndJiraProjectKeyAndFromBacklogIsTrue(String almAccountId, String projectKey);

    List<JiraProjectIssueTypes> findByAlmAccountIdAndJiraProjectKeyInAndFromBacklogIsTrue(String almAccountId, Collection<String> jiraProjectKeys);
}
