/*
 * Contract for risk register operations, taking register ids, register entities or raw maps and
 * returning map responses, a saved register or nothing; all but two of its methods declare throws
 * Exception, so callers must handle checked failures.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface RiskRegisterService {

  Map<String, Object> getLinkedWithOrgRegisters(String id, Boolean archive) throws Exception;

  RiskRegister saveRiskRegister(RiskRegister riskRegister) throws Exception;

  Map<String, Object> linkWithOrg(String riskRegisterId, RiskRegister riskRegister) throws Exception;

  Map<String, Object> linkGlobalRegister(Map map) throws Exception;

  void saveBulkRisks(Map map) throws Exception;

  void saveInlineRisk(Map map) throws Exception;

  void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date lastUpdated);

  Map<String, Object> updateRiskRegisterTitle(String riskRegisterId, String title) throws Exception;

  Map getLinkedCollectionsAndSolutionBoards();

  /**
   * Each row arrives as a map keyed by String, and the request id is passed alongside the rows
   * rather than inside them.
   */
  void importRisks(String riskRegisterId, List<Map<String, Object>> rows,
          String requestId) throws Exception;
}
