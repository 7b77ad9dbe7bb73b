/*
 * Spring Data MongoDB repository for JiraProjectStatuses documents, looked up by session board and
 * project key.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraProjectStatusesRepository extends MongoRepository<JiraProjectStatuses, String> {
    /**
     * Same board filter as the next method, but sorted ascending by projectKey.
     */
    public List<JiraProjectStatuses> findBySessionBoardIdOrderByProjectKey(String sessionBoardId);

    public List<JiraProjectStatuses> findBySessionBoardId(String sessionBoardId);

    public List<JiraProjectStatuses> findByProjectKey(String projectKey);

    public List<JiraProjectStatuses> findByProjectKeyAndSessionBoardId(String projectKey, String sessionBoardId);
}
