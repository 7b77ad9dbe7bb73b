/*
 * Spring Data MongoDB repository for ALM accounts, found by name, type, tenant, ids, OAuth
 * callback key or active flag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmAccount;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AlmAccountRepository  extends MongoRepository<AlmAccount, String> {
    public AlmAccount findByName(String name);
    public List<AlmAccount> findByType(String type);
    /**
     * Derived as $ne, so accounts with no type field are returned too.
     */
    public List<AlmAccount> findByTypeIsNot(String type);
    public List<AlmAccount> findByTenant(String tenant);
    public List<AlmAccount> findByIdIn(List<String> ids);
    public AlmAccount findByJiraOauthCallbackKey(String jiraOauthCallbackKey);
    public AlmAccount findById(String id);
    /**
     * With true, returns accounts flagged active plus those whose isActive is null or absent.
     */
    public List<AlmAccount> findByIsActiveOrIsActiveIsNull(boolean isActive);
}
