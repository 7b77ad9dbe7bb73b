/*
 * Spring Data MongoDB repository for ItemSyncMapper documents, with queries and deletes derived
 * from method names over session board, team, sprint, container, tenant, archive flag and project
 * id. Finders returning a single mapper expect at most one match. The In variants fetch mappers
 * for several boards, sprints, containers or teams in one query.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.Team;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ItemSyncMapperRepository extends MongoRepository<ItemSyncMapper, String> {
    /**
     * The projection drops the sessionBoard field, so callers get mappers whose sessionBoard is
     * unset even though they queried by it.
     */
    @Query(fields = "{ 'sessionBoard' : 0}")
    public List<ItemSyncMapper> findBySessionBoard(SessionBoard sessionBoard);

    public List<ItemSyncMapper> findBySessionBoardAndTfsProjectId(SessionBoard sessionBoard, String tfsProjectId);

    public List<ItemSyncMapper> findBySessionBoardAndTenantAndArchive(SessionBoard sessionBoard, String tenant, boolean archive);

    public List<ItemSyncMapper> findByTeam(Team team);

    public List<ItemSyncMapper> findByTeamAndSprint(Team team, Sprint sprint);

    /**
     * Returns null when nothing matches and throws when more than one mapper has this team and
     * container pair; the variant below also narrows by tenant and archive flag.
     */
    public ItemSyncMapper findByTeamAndContainer(Team team, Container container);

    public ItemSyncMapper findByTeamAndContainerAndTenantAndArchive(Team team, Container container, String tenant, boolean archive);

    public List<ItemSyncMapper> findBySprint(Sprint sprint);

    public List<ItemSyncMapper> findBySprintIn(List<Sprint> sprints);

    public List<ItemSyncMapper> findBySprintInAndSessionBoardIn(List<Sprint> sprints, List<SessionBoard> sessionBoards);

    /**
     * Matches the container id against the given collection and the session board against the
     * list; an empty collection matches no mappers.
     */
    public List<ItemSyncMapper> findByContainerIdInAndSessionBoardIn(Collection<String> containers, List<SessionBoard> sessionBoards);

    public List<ItemSyncMapper> findBySessionBoardAndSprintIn(SessionBoard sessionBoard, List<Sprint> sprints);

    public List<ItemSyncMapper> findBySessionBoardAndTeam(SessionBoard sessionBoard, Team team);

    public List<ItemSyncMapper> findBySessionBoardAndTeamIn(SessionBoard sessionBoard, List<Team> team);

    public List<ItemSyncMapper> findBySessionBoardAndContainer(SessionBoard sessionBoard, Container container);

    public List<ItemSyncMapper> findByTeamAndContainerIn(Team team, List<Container> containers);

    public ItemSyncMapper findBySessionBoardAndSprintAndTenantAndArchive(SessionBoard sessionBoard, Sprint sprint, String tenant, boolean archive);

    /**
     * Derived deletes remove every matching document and return nothing, so callers cannot tell
     * how many mappers were removed.
     */
    public void deleteByContainerId(String containerId);

    public void deleteByTeamId(String teamId);

    public void deleteBySessionBoardAndTeam(SessionBoard sessionBoard, Team team);

    public void deleteBySessionBoardAndContainer(SessionBoard sessionBoard, Container container);

    public void deleteBySessionBoardAndTfsProjectId(SessionBoard sessionBoard, String tfsProjectId);

    public List<ItemSyncMapper> findByTeamAndSessionBoard(Team team, SessionBoard sessionBoard);

    public List<ItemSyncMapper> findByTeamInAndSessionBoard(List<Team> team, SessionBoard sessionBoard);
}
