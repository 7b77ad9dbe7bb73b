package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.Date;
import java.util.Map;

/**
 * Risk register service
 *
 */
public interface RiskRegisterService {

    /**
     * getLinkedWithOrgRegisters.
     *
     * @param teamId - id of the team.
     * @param linked - flag to specify interest.
     * @return - Map of risk registers.
     */
    Map<String, Object> getLinkedWithOrgRegisters(String teamId, Boolean linked) throws Exception;

    RiskRegister saveRiskRegister(RiskRegister riskRegister) throws Exception;

    Map<String, Object> linkWithOrg(String orgId, RiskRegister riskRegister) throws Exception;

    /**
     * The parameter is a raw Map, so the compiler does not check its key names or value types.
     */
    Map<String, Object> linkGlobalRegister(Map data) throws Exception;

    void saveBulkRisks(Map data) throws Exception;

    void saveInlineRisk(Map data) throws Exception;

    /**
     * This is the only method without a throws clause, so implementations cannot let checked
     * exceptions escape from it.
     */
    void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date lastUpdated);

    Map<String, Object> updateRiskRegisterTitle(String orgId, String name) throws Exception;

    Map getLinkedCollectionsAndSolutionBoards();

}
