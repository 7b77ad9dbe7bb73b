/*
 * Spring Data MongoDB repository that lists Oauth2Config documents by provider or by prefix; both
 * finders return every match rather than one.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Oauth2Config;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface Oauth2ConfigRepository extends MongoRepository<Oauth2Config, String> {
    public List<Oauth2Config> findByProvider(String provider);

    public List<Oauth2Config> findByPrefix(String prefix);
}
