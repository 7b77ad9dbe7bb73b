/*
 * Holds risk documents and looks them up by their register, board sprint or team, linked items,
 * status, responsible person and TFS attributes. Several methods delete in bulk and hand back the
 * deleted risks.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface RiskRepository extends MongoRepository<Risk, String> {

    List<Risk> findAllByRiskRegisterId(String registerId);

    Page<Risk> findAllByRiskRegisterId(String registerId, Pageable pageable);

    List<Risk> deleteByRiskRegisterId(String id);

    /**
     * Counts the risks in one register that have a given status; the next method uses the same
     * pattern with the responsible id.
     */
    Long countByStatusIdAndRiskRegisterId(String statusId, String registerId);

    Long countByResponsibleIdAndRiskRegisterId(String responsibleId, String registerId);

    List<Risk> findRisksBylinkedItemsIdsIn(String itemId);

    List<Risk> findByRiskRegister(RiskRegister riskRegister);

    List<Risk> findByBoardSprintsAndBoardTeams(BoardSprints boardSprints, BoardTeam boardTeams);

    List<Risk> findByboardSprints(BoardSprints boardSprints);

    List<Risk> findByBoardSprintsSprintId(String sprintId);

    List<Risk> findByBoardTeamsTeamId(String teamId);

    List<Risk> findByIdIn(List<String> linkedItems);

    /**
     * The underscore makes Spring Data read tfsId as a nested property of tfsAttributes rather
     * than as one field name.
     */
    List<Risk> findByTfsAttributes_TfsId(String tfsId);

    List<Risk> findByTfsAttributes_TfsIdInAndRiskRegisterId(List<String> tfsIds, String riskRegisterId);

    /**
     * Returns only number, title, status and TFS attributes plus the id, so every other field on
     * the results is null.
     */
    @Query(fields = "{ riskNumber : 1, riskTitle : 1, status : 1, tfsAttributes : 1}")
    List<Risk> findByTfsAttributes_TfsFilterAndRiskRegisterId(String tfsFilter, String riskRegisterId);

    List<Risk> deleteByIdIn(ArrayList<String> arrayList);

    List<Risk> deleteByTfsAttributes_TfsFilterAndRiskRegisterId(String workItemIdWithProject, String riskRegisterId);
}
