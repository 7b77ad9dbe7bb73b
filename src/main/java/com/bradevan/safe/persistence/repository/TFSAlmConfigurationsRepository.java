/*
 * Looks up TFSAlmConfigurations by their ALM account, either for one account or for any account in
 * a list.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface TFSAlmConfigurationsRepository extends MongoRepository<TFSAlmConfigurations, String> {


    /**
     * Matches like findByAlmAccount, but the projection drops featureFilters and teamMappings, so
     * those come back unset.
     */
    @Query(fields = "{ 'featureFilters' : 0 ,'teamMappings' : 0 }")
    List<TFSAlmConfigurations> findConfigurationsByAlmAccount(AlmAccount almAccount);
    List<TFSAlmConfigurations> findByAlmAccount(AlmAccount almAccount);
    List<TFSAlmConfigurations> findByAlmAccountIn(List<AlmAccount> almAccounts);
}
