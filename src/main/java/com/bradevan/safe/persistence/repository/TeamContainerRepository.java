/*
 * Queries and deletes TeamContainer documents by team, by container, by their ids, by the record's
 * own id, or by tenant. Each finder is derived from its name by Spring Data, and each delete
 * removes every matching record.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface TeamContainerRepository extends MongoRepository<TeamContainer, String>
{

    List<TeamContainer> findByTeamAndContainer(Team team, Container container);

    List<TeamContainer> findByContainer(Container container);

    List<TeamContainer> findByContainerIn(List<Container> containers);

    /**
     * The underscore makes Spring Data read Container_Id as the nested path container.id, not as a
     * property named containerId.
     */
    List<TeamContainer> findByContainer_Id(String containerId);

    List<TeamContainer> findByTeam(Team team);

    List<TeamContainer> findByTeam_Id(String teamId);

    List<TeamContainer> findByTeamAndContainerIn(Team team, List<Container> containers);

    List<TeamContainer> findByContainerAndTeamIn(Container container, List<Team> teams);

    List<TeamContainer> findByContainerIdInAndTeamIdIn(List<String> containerIds, List<String> teamIds);

    /**
     * Matches records whose sequence is null or missing.
     */
    List<TeamContainer> findBySequenceIsNull();

    List<TeamContainer> findByIdIn(List<String> teamIds);

    /**
     * Set overload of the list version; both match documents whose id is in the given collection.
     */
    List<TeamContainer> findByIdIn(Set<String> teamIds);
    /**
     * Query derivation ignores the word between find and By, so this is also an id-in query, here
     * taking ObjectId values.
     */
    List<TeamContainer> findTcsByIdIn(List<ObjectId> teamIds);
    /**
     * Limits the id match to records whose tenant is in the given list.
     */
    List<TeamContainer> findByIdInAndTenantIn(Set<String> teamIds, List<String> tenants);

    void deleteByContainerId(String containerId);

    void deleteByContainerIdIn(List<String> containerIds);

    void deleteByIdIn(List<String> teamIds);

    void deleteByTeamId(String teamId);

    List<TeamContainer> findByContainerIdIn(Collection<String> containerIds);

}
