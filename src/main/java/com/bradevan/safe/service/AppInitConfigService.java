/*
 * Declares one operation that returns an AppInitConfig.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AppInitConfig;

public interface AppInitConfigService {

	AppInitConfig getAppInitConfig();
}
