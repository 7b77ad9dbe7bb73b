/*
 * Declares user-service operations only; no behavior lives here, so every result depends on the
 * implementing class.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.FeatureSetupProgress;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;
import java.util.Map;

/**
 * User lookup, per-company active and guest user counts, package checks and limits, and onboarding
 * metadata.
 */
public interface UserService {

    User findByUserName(String userName);

   Long findActiveUserByCompanyId(String companyId);

   Long findActiveGuestUserByCompanyId(String companyId);

  /**
   * Takes both the user and the company, so the answer may depend on either argument.
   */
  boolean isPremiumPackageUser(User currentUser, Company company);

  void createOnboardGuide();

  /**
   * Takes a key and a status flag and returns rows as string-keyed maps.
   */
  List<Map<String, Object>> setOnboardingMeta(String key,boolean status);

  FeatureSetupProgress checkOnboardingMeta();

  /**
   * Returns each limit as a Long under a string key.
   */
  Map<String,Long> getPackageLimitCount(Company company);
}
