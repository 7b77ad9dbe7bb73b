/*
 * Stores a single mail Config record, saving the posted config only while the repository holds no
 * set of configs that PropertyValidator accepts.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.utils.PropertyValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class ConfigController {

	@Autowired
	ConfigRepository configRepository;

	@RequestMapping("/saveMailConfig")
	public Config createConfig(Config config) {

		// If the existing data passes PropertyValidator, nothing is saved and the method returns
		// null instead of a Config.
		if (!PropertyValidator.isValid(configRepository.findAll())) {

			if (config != null && config.getId() != null) {
				return configRepository.save(config);
			}

			// With no bound config, an empty Config is saved so that one record still exists.
			if (config == null) {
				config = new Config();
			}
			return configRepository.save(config);
		}
		return null;
	}

}
