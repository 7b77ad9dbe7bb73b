/*
 * Spring Data MongoDB repository for JiraSprint documents, scoped by session board and ALM
 * account.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraSprint;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraSprintRepository extends MongoRepository<JiraSprint, String> {
    List<JiraSprint> findByJiraBoardIdAndAlmAccountIdAndSessionBoardId(String jiraBoardId, String almAccountId, String sessionBoardId);

    /**
     * Batch lookup by Jira sprint ids; an empty id list matches no sprints.
     */
    List<JiraSprint> findByJiraIdInAndSessionBoardIdAndAlmAccountId(List<String> jiraIdIn, String sessionBoardId, String almAccountId);
}
