package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * The only custom lookup is by ALM account id. More than one matching document makes it throw.
 */
public interface JiraAlmAccountMetaRepository extends MongoRepository<JiraAlmAccountMeta, String> {
    /**
     * Find by the associated Jira ALM Account id.
     * @param almAccountId almAccountId
     * @return JiraAlmAccountMeta instance.
     */
    public JiraAlmAccountMeta findByAlmAccountId(String almAccountId);
}
