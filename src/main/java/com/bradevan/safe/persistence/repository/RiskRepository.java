/*
 * Derived MongoDB queries over risks, most of them scoped to one register through riskRegisterId.
 * Nested criteria such as TfsAttributes_TfsId or BoardSprintsSprintId step into embedded objects,
 * and the underscore marks that split explicitly. Each deleteBy method removes every matching risk
 * and returns the removed documents. The projected finders return risks that hold only the number,
 * title, status and the matching integration attributes.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface RiskRepository extends MongoRepository<Risk, String> {
	public List<Risk> findAllByRiskRegisterId(String riskRegisterId);
	/**
	 * Removes all risks of a register and returns them; an unknown register id deletes nothing and
	 * returns an empty list.
	 */
	public List<Risk> deleteByRiskRegisterId(String riskRegisterId);
	/**
	 * Counts the risks in one register that are in the given status.
	 */
	public Long countByStatusIdAndRiskRegisterId(String statusId, String riskRegisterId);
	public Long countByResponsibleIdAndRiskRegisterId(String responsibleId, String riskRegisterId);
	public List<Risk> findRisksBylinkedItemsIdsIn(String linkedItemId);
    public List<Risk> findByRiskRegister(RiskRegister riskRegister);
    public List<Risk> findByBoardSprintsAndBoardTeams(BoardSprints boardSprints, BoardTeam boardTeam);
    public List<Risk> findByboardSprints(BoardSprints boardSprints);
    /**
     * Steps into boardSprints and matches on its sprintId, so the caller passes a plain id instead
     * of a BoardSprints object.
     */
    public List<Risk> findByBoardSprintsSprintId(String sprintId);
    public List<Risk> findByBoardTeamsTeamId(String teamId);
    public List<Risk> findByIdIn(List<String> ids);
    public List<Risk> findByTfsAttributes_TfsIdAndTenant(String tfsId, String tenant);

    public List<Risk> findByTfsAttributes_TfsId(String tfsId);

    /**
     * Matches risks of one register whose tfsAttributes.tfsId is any of the given ids; an empty
     * list matches nothing.
     */
    public List<Risk> findByTfsAttributes_TfsIdInAndRiskRegisterId(List<String> tfsIds, String riskRegisterId);

    public List<Risk> findByJiraAttributes_JiraKeyInAndRiskRegisterId(Collection<String> jiraKeys, String riskRegisterId);

    public List<Risk> deleteByJiraAttributes_JiraKeyInAndRiskRegisterId(Collection<String> jiraKeys, String riskRegisterId);

    /**
     * The Pageable sets the page number, size and sort, and the returned Page also carries the
     * total count of the register's risks.
     */
    public Page<Risk> findAllByRiskRegisterId(String riskRegisterId, Pageable pageable);

    public List<Risk> findByJiraAttributes_JiraIdInAndAlmId(Collection<String> jiraIds, String almId);

    /**
     * The projection keeps riskNumber, riskTitle, status and tfsAttributes, so every other field
     * of each returned risk is unset.
     */
    @Query(fields = "{ riskNumber : 1, riskTitle : 1, status : 1, tfsAttributes : 1}")
    public List<Risk> findByTfsAttributes_TfsFilterAndRiskRegisterId(String tfsFilterName, String riskRegisterId);

    @Query(fields = "{ riskNumber : 1, riskTitle : 1, status : 1, jiraAttributes : 1}")
    public List<Risk> findByJiraAttributes_FilterIdAndRiskRegisterId(String jiraFilterId, String riskRegisterId);

    public List<Risk> deleteByIdIn(ArrayList<String> ids);

    /**
     * Removes every risk in a register whose tfsAttributes carry the given filter name, and
     * returns the removed risks.
     */
    public List<Risk> deleteByTfsAttributes_TfsFilterAndRiskRegisterId(String tfsFilterName, String riskRegisterId);

    public List<Risk> deleteByJiraAttributes_FilterIdAndRiskRegisterId(String jiraFilterId, String riskRegisterId);
}
