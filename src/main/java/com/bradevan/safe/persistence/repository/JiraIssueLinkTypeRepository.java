/*
 * Spring Data MongoDB repository for JiraIssueLinkType documents, listed per ALM account or
 * fetched by a list of mongoId values.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface JiraIssueLinkTypeRepository extends MongoRepository<JiraIssueLinkType, String> {
    List<JiraIssueLinkType> findByAlmAccountId(String almAccountId);

    List<JiraIssueLinkType> findByMongoIdIn(List<String> ids);
}
