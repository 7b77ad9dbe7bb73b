/*
 * Reads containers by id, either one, many in full, or many with only schedule fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Container;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ContainerRepository extends MongoRepository<Container, String> {
    public List<Container> findByIdIn(Collection<String> baseItemIds);
    public Container findById(String itemId);
    /**
     * Loads only id, title, label, startDate and endDate for each container.
     */
    @Query(fields="{ 'id' : 1, 'title' : 1, 'label' :1, 'startDate' : 1, 'endDate' : 1}")
    List<Container> findContainerByIdIn(Collection<String> programIds);
}
