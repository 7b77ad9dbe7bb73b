/*
 * Spring Data MongoDB repository for ALM configurations. Several finders use field projections, so
 * the objects they return hold only the listed fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface AlmConfigurationsRepository  extends MongoRepository<AlmConfigurations, String> {

    /**
     * Loads only id, featureFilter, featureLinkMappings and tenant; all other fields stay at their
     * defaults.
     */
    @Query(fields = "{'id' : 1, 'featureFilter':  1, 'featureLinkMappings':  1, 'tenant' : 1 }")
    public List<AlmConfigurations> findByAlmAccount(AlmAccount almAccount);


    /**
     * The same projection plus teamMappings, for one configuration found by id.
     */
    @Query(fields = "{'id' : 1, 'featureFilter':  1, 'featureLinkMappings':  1, 'teamMappings' : 1,'tenant' : 1 }")
    public AlmConfigurations findConfigById( String id);

    /**
     * A lighter lookup that fills in only id and tenant.
     */
    @Query(fields = "{'id' : 1, 'tenant' : 1 }")
    public List<AlmConfigurations> findConfigsByAlmAccount(AlmAccount almAccount);

    /**
     * Loads full configurations for any of the given accounts.
     */
    List<AlmConfigurations> findByAlmAccountIn(List<AlmAccount> almAccounts);

}
