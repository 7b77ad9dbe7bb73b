/*
 * Spring Data MongoDB repository for ConfigAndMapping documents, read whole per ALM account or by
 * id with a fixed field set.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ConfigAndMapping;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ConfigAndMappingRepository extends MongoRepository<ConfigAndMapping, String>{
	public List<ConfigAndMapping> findByAlmAccount(String almAccount);

	/**
	 * Only the fields named here are loaded, by their stored names, and all others stay unset on
	 * the returned object.
	 */
	@Query(fields = "{ 'id' : 1, 'almAccount' : 1, 'tfsProjectTfsId' : 1, 'riskItemTypeName' : 1, 'tfsProjectId' : 1, 'jiraProjects' : 1, 'jiraTypes' : 1, 'riskItemType' : 1, 'riskFieldsMappings' : 1, 'riskCsutomFieldsMappings' : 1, 'jiraLinkTypes': 1}")
	ConfigAndMapping readOneById(String id);
}
