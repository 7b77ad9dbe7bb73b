/*
 * Declares the config-and-mapping operations implemented by ConfigAndMappingServiceImpl, each
 * returning its results in a HashMap.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.ConfigAndMapping;

import java.util.HashMap;

import org.springframework.stereotype.Service;

@Service
public interface ConfigAndMappingService {

	public HashMap<String, Object> loadConfigs() throws Exception;
	
	public HashMap<String, Object> configMetaGeneral() throws Exception;
	
	public HashMap<String, Object> saveConfig(ConfigAndMapping config) throws Exception;

	public HashMap<String, Object> configMetaTfsProjects(String configId) throws Exception;

	public HashMap<String, Object> linkTfsProject(HashMap<String, Object> payload) throws Exception;

	public HashMap<String, Object> getTfsProjectDetails(String tfsProjectId, String almId) throws Exception;

	public HashMap<String, Object> configMetaRiskMapping(String configId) throws Exception;

	public HashMap<String, Object> configRiskRegisterMeta(String registerId) throws Exception;

}
