/*
 * Provides the application-wide startup configuration by reading the stored AppInitConfig records
 * through the repository and returning the first one, or null when none is stored.
 */
package com.bradevan.safe.service.impl;

import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.service.AppInitConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppInitConfigServiceImpl implements AppInitConfigService {

	private final AppInitConfigRepository appInitConfigRepository;

	@Autowired
	public AppInitConfigServiceImpl(AppInitConfigRepository appInitConfigRepository) {
		super();
		this.appInitConfigRepository = appInitConfigRepository;
	}

	@Override
	public AppInitConfig getAppInitConfig() {
		// Only the first element of findAll is used. An empty table yields null, which every
		// caller has to check before reading the config.
		return appInitConfigRepository.findAll().stream().findFirst().orElse(null);
	}
}
