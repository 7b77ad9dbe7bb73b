/*
 * Looks up a user's dismissal of a banner within a tenant. The Optional is empty when no document
 * matches all three keys.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.UserBannerDismissal;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserBannerDismissalRepository extends MongoRepository<UserBannerDismissal, String> {
    Optional<UserBannerDismissal> findByTenantAndUserIdAndBannerKey(String tenant, String userId, String bannerKey);
}
