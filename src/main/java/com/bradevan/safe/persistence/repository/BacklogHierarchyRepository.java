/*
 * Spring Data MongoDB repository for backlog hierarchies.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BacklogHierarchy;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface BacklogHierarchyRepository  extends MongoRepository<BacklogHierarchy, String> {

    public List<BacklogHierarchy> findByIdIn(List<String> id);
    /**
     * Returns hierarchies whose linkedAlmAccounts holds any of the given account ids.
     */
    public List<BacklogHierarchy> findByLinkedAlmAccountsIn(List<String> linkedAlmAccounts);

}
