/*
 * Repository for SystemSettings documents; its one derived query returns the document matching a
 * settingType.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SystemSettings;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface SystemSettingsRepository extends MongoRepository<SystemSettings, String> {
	public SystemSettings findBySettingType(String settingType);
}
