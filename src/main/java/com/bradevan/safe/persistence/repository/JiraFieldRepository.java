/*
 * Spring Data MongoDB repository that resolves JiraField documents of an ALM account by name,
 * custom schema type or Jira id, each with and without a tenant filter.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraField;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraFieldRepository extends MongoRepository<JiraField, String> {
    /**
     * IgnoreCase makes the match case-insensitive, so "Story Points" finds a stored "story
     * points"; more than one hit throws.
     */
    public JiraField findByNameIgnoreCaseAndAlmAccountId(String name, String almAccountId);

    public JiraField findByNameIgnoreCaseAndAlmAccountIdAndTenant(String name, String almAccountId, String tenant);

    public JiraField findBySchemaCustomIgnoreCaseAndAlmAccountId(String schemaCustom, String almAccountId);

    public JiraField findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(String schemaCustom, String almAccountId, String tenant);

    public JiraField findByJiraIdIgnoreCaseAndAlmAccountId(String jiraId, String almAccountId);

    public JiraField findByJiraIdIgnoreCaseAndAlmAccountIdAndTenant(String jiraId, String almAccountId, String tenant);

    /**
     * Removes every field stored for the account within one tenant.
     */
    public void deleteByAlmAccountIdAndTenant(String almAccountId, String tenant);

    public List<JiraField> findByJiraIdInAndAlmAccountId(List<String> jiraIdInAndAlmAccountId, String almAccountId);

    public List<JiraField> findByAlmAccountId(String almAccountId);
}
