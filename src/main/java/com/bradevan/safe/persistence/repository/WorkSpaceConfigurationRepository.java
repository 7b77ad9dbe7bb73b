/*
 * Spring Data MongoDB repository for WorkSpaceConfiguration documents, looked up singly by
 * workSpaceId; Spring Data throws if more than one matches.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkSpaceConfiguration;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkSpaceConfigurationRepository extends MongoRepository<WorkSpaceConfiguration, String> {

	public WorkSpaceConfiguration findByWorkSpaceId(String workSpaceId);

}
