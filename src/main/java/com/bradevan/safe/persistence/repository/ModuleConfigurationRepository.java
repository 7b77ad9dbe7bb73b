/*
 * Spring Data MongoDB repository for ModuleConfiguration documents, looked up by session id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ModuleConfiguration;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ModuleConfigurationRepository extends MongoRepository<ModuleConfiguration, String> {
    public List<ModuleConfiguration> findBySessionId(String sessionId);

    public List<ModuleConfiguration> findBySessionIdIn(List<String> sessionIds);

    /**
     * Single-result form of findBySessionId; it throws if a session has more than one
     * configuration.
     */
    public ModuleConfiguration findOneBySessionId(String sessionId);
}
