/*
 * Spring Data MongoDB repository giving only the inherited CRUD operations for JiraBoard
 * documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraBoard;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraBoardRepository extends MongoRepository<JiraBoard, String> {
}
