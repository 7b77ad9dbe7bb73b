/*
 * Spring Data MongoDB repository for JiraProject documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraProject;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraProjectRepository extends MongoRepository<JiraProject, String> {
    /**
     * Matches a project whose jiraId or whose key equals its argument; if each side matches a
     * different project, the call throws.
     */
    public JiraProject findByJiraIdOrKey(String jiraId, String key);
}
