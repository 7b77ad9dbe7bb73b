/*
 * Looks up UserApiKey records by key value, by id, or by owning user and revoked flag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.UserApiKey;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface UserApiKeyRepository extends MongoRepository<UserApiKey, String> {

    UserApiKey findByApiKey(String key);

    UserApiKey findById(String id);

    List<UserApiKey> findByUserIdAndRevoked(String userId, boolean revoked);

    /**
     * Returns true if the tenant has at least one key with the given revoked flag.
     */
    boolean existsByTenantAndRevoked(String tenant, boolean revoked);

}
