/*
 * Declares usage-analytics queries over companies, users, groups, program boards and registered
 * features, plus saves for status thresholds, feature groups and feature registrations. Every
 * method declares a checked Exception. Date ranges mostly arrive as Strings, and
 * getGlobalAnalyticsDTO is the only one that takes java.util.Date. The company lookups take a
 * parsed request DTO, while the user lookups take the raw servlet request.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.CompanyDTO;
import com.bradevan.safe.dto.CompanyMetaRequestDTO;
import com.bradevan.safe.dto.DashboardMetaDTO;
import com.bradevan.safe.dto.FeatureGroupDTO;
import com.bradevan.safe.dto.FeatureRegistryGroupDTO;
import com.bradevan.safe.dto.FeatureUsageDTO;
import com.bradevan.safe.dto.GlobalAnalyticsDTO;
import com.bradevan.safe.dto.GroupAdoptionResponseDTO;
import com.bradevan.safe.dto.ProgramBoardResponseDTO;
import com.bradevan.safe.dto.RegisterFeatureDTO;
import com.bradevan.safe.dto.StatusThresholdsRequestDTO;
import com.bradevan.safe.dto.StatusThresholdsResponseDTO;
import com.bradevan.safe.dto.UserInteractionDTO;
import com.bradevan.safe.dto.UserInteractionResponseDTO;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface FeatureInteractionService {
    DashboardMetaDTO getDashboardMeta(String queryStartDate, String queryEndDate) throws Exception;
    /**
     * The result type is the argument type of getCompanies and searchCompanies, so this can build
     * their input from a request.
     */
    CompanyMetaRequestDTO parseCompanyRequest(HttpServletRequest request) throws Exception;
    Map<String, Object> getCompanies(CompanyMetaRequestDTO metaRequest) throws Exception;
    Map<String, Object> searchCompanies(CompanyMetaRequestDTO metaRequest) throws Exception;
    CompanyDTO getCompanyById(String companyId) throws Exception;
    /**
     * Takes Date objects, unlike the String start and end dates used by the dashboard, adoption
     * and program-board methods.
     */
    GlobalAnalyticsDTO getGlobalAnalyticsDTO(Date startDate, Date endDate) throws Exception;
    /**
     * Both user queries read their parameters straight from the HttpServletRequest, with no
     * intermediate DTO like the company queries use.
     */
    UserInteractionResponseDTO getUsers(HttpServletRequest request) throws Exception;
    UserInteractionResponseDTO searchUsers(HttpServletRequest request) throws Exception;
    UserInteractionDTO getUserDetail(String userId) throws Exception;
    /**
     * Takes a current range and a previous range, four Strings in all, so the two periods can be
     * compared.
     */
    GroupAdoptionResponseDTO getGroupAdoption(String startDate, String endDate, String previousStartDate, String previousEndDate) throws Exception;
    /**
     * page and pageSize are primitive ints, so a value is always supplied.
     */
    ProgramBoardResponseDTO getProgramBoards(String companyId, String startDate, String endDate, int page, int pageSize) throws Exception;
    StatusThresholdsResponseDTO getStatusThresholds() throws Exception;
    /**
     * Returns the same response type as getStatusThresholds, so callers can render a saved result
     * the same way as a fetched one.
     */
    StatusThresholdsResponseDTO saveStatusThresholds(StatusThresholdsRequestDTO request) throws Exception;
    List<FeatureUsageDTO> getFeatureEngagement(String companyId, String dateRange) throws Exception;
    List<FeatureGroupDTO> getFeatureGroups() throws Exception;
    FeatureGroupDTO saveFeatureGroup(FeatureGroupDTO group) throws Exception;
    List<FeatureRegistryGroupDTO> getFeaturesForRegistry(String query, String filter) throws Exception;
    RegisterFeatureDTO saveRegisteredFeature(RegisterFeatureDTO request) throws Exception;
}
