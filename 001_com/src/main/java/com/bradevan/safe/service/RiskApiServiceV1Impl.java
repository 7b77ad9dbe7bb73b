package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.RiskImpact;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskProbability;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("RiskApiServiceV1")
@Transactional
public class RiskApiServiceV1Impl implements RiskApiServiceV1 {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskApiServiceV1Impl.class);

    @Autowired
    private RiskAPIService riskAPIService;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskMatrixRepository riskMatrixRepository;

    @Autowired
    private StatusRepository statusRepository;

    /**
     * Get list of risk registers with pagination and field selection
     *
     * @param fields Comma-separated list of fields to include in response
     * @param expand Comma-separated list of nested objects to expand
     * @param startAt Starting index for pagination
     * @param pageLimit Maximum number of records to return
     */
    @Override
    public HashMap<String, Object> getListOfRiskRegister(String fields, String expand, int startAt, int pageLimit) throws Exception {
        LOGGER.debug("Fetching risk registers list - startAt: {}, pageLimit: {}, fields: {}", startAt, pageLimit, fields);
        
        // Call the original service method
        HashMap<String, Object> response = riskAPIService.getListOfRiskRegister(fields, expand, startAt, pageLimit);
        
        LOGGER.debug("Old service returned response: {}", response);
        
        // Handle null or empty response
        if (response == null || response.isEmpty()) {
            LOGGER.warn("Old service returned null or empty response");
            // LinkedHashMap keeps the keys in insertion order, so the output lists Data, startAt,
            // pageLimit and total in that order. The empty page echoes the requested startAt and
            // pageLimit with total 0, so callers still get all four keys.
            HashMap<String, Object> emptyResponse = new LinkedHashMap<>();
            emptyResponse.put("Data", new ArrayList<>());
            emptyResponse.put("startAt", startAt);
            emptyResponse.put("pageLimit", pageLimit);
            emptyResponse.put("total", 0);
            return emptyResponse;
        }
        
        // Map the response to the V1 format with a capitalized Data key
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        // Each key is copied from the service map by name; a key the service did not set ends up
        // present with a null value rather than being left out.
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));
        
        LOGGER.debug("V1 response: {}", v1Response);
        
        return v1Response;
    }

    /**
     * Get risk register by ID or key
     *
     * @param registerIdOrKey Register ID or key
     * @param fields Comma-separated list of fields to include in response
     * @param expand Comma-separated list of nested objects to expand
     */
    @Override
    public HashMap<String, Object> getRiskRegisterByIdOrKey(String registerIdOrKey, String fields, String expand) throws Exception {
        LOGGER.debug("Fetching risk register by ID or key: {}, fields: {}", registerIdOrKey, fields);
        
        HashMap<String, Object> responseJson = new LinkedHashMap<>();
        
        try {
            // Look up the register through the repository
            RiskRegister riskRegister = riskRegisterRepository.findOneByIdOrRegisterKey(registerIdOrKey, registerIdOrKey);
            
            if (PropertyValidator.isValid(riskRegister)) {
                HashMap<String, Object> registerData = new LinkedHashMap<>();
                registerData.put("id", riskRegister.getId());
                registerData.put("key", riskRegister.getRegisterKey());
                // Exposed as "title" although it is read from the register name.
                registerData.put("title", riskRegister.getRegisterName());
                
                // Add status if available
                if (PropertyValidator.isValid(riskRegister.getStatus())) {
                    // The "status" key carries the status title, not the whole Status entity.
                    HashMap<String, String> statusData = new HashMap<>();
                    statusData.put("id", riskRegister.getStatus().getId());
                    statusData.put("status", riskRegister.getStatus().getTitle());
                    registerData.put("status", statusData);
                }
                
                // Add additional fields
                registerData.put("createdBy", riskRegister.getCreatedBy());
                registerData.put("updatedBy", riskRegister.getUpdatedBy());
                registerData.put("createdOn", riskRegister.getCreatedOn());
                registerData.put("updatedOn", riskRegister.getUpdatedOn());
                
                responseJson.put("Data", registerData);
            } else {
                // Data is an empty map rather than absent, so callers always find the Data key
                // whether or not the register exists.
                responseJson.put("Data", new HashMap<>());
            }
            
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged, so the caller and the
            // surrounding transaction still see the failure. Under Spring's default rules, only
            // unchecked exceptions mark the transaction for rollback.
            LOGGER.error("Error fetching risk register by ID or key: {}", registerIdOrKey, e);
            throw e;
        }
        
        return responseJson;
    }

    /**
     * Get risk register metadata (statuses, levels, matrix) by risk register ID
     *
     * @param registerId Risk register ID
     * @return HashMap containing metadata with statuses, levels, and matrix
     */
    @Override
    public HashMap<String, Object> getRiskRegisterMetadata(String registerId) throws Exception {
        LOGGER.debug("Fetching metadata for risk register: {}", registerId);
        
        HashMap<String, Object> responseJson = new LinkedHashMap<>();
        HashMap<String, Object> metadataData = new LinkedHashMap<>();
        
        try {
            // Fetch the risk register to get workflow and matrix information
            RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
            
            if (!PropertyValidator.isValid(riskRegister)) {
                LOGGER.warn("Risk register not found: {}", registerId);
                // A register that is not found still returns a map with Data set to an empty map,
                // so callers do not get an exception.
                responseJson.put("Data", new HashMap<>());
                return responseJson;
            }
            
            // Get statuses from workflow
            if (PropertyValidator.isValid(riskRegister.getWorkflow())) {
                java.util.List<Status> statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());
                if (PropertyValidator.isValid(statuses)) {
                    java.util.List<HashMap<String, Object>> statusList = new ArrayList<>();
                    for (Status status : statuses) {
                        HashMap<String, Object> statusData = new HashMap<>();
                        statusData.put("id", status.getId());
                        statusData.put("title", status.getTitle());
                        statusData.put("category", status.getCategory());
                        statusData.put("color", status.getColor());
                        statusList.add(statusData);
                    }
                    metadataData.put("statuses", statusList);
                }
            }
            
            // Get impact levels
            if (PropertyValidator.isValid(riskRegister.getImpactList())) {
                java.util.List<HashMap<String, Object>> impactLevels = new ArrayList<>();
                for (RiskImpact impact : riskRegister.getImpactList()) {
                    HashMap<String, Object> impactData = new HashMap<>();
                    impactData.put("id", impact.getId());
                    impactData.put("title", impact.getTitle());
                    impactData.put("code", impact.getCode());
                    impactLevels.add(impactData);
                }
                metadataData.put("impactLevels", impactLevels);
            }
            
            // Get probability levels
            if (PropertyValidator.isValid(riskRegister.getProbabilityList())) {
                java.util.List<HashMap<String, Object>> probabilityLevels = new ArrayList<>();
                for (RiskProbability probability : riskRegister.getProbabilityList()) {
                    HashMap<String, Object> probabilityData = new HashMap<>();
                    probabilityData.put("id", probability.getId());
                    probabilityData.put("title", probability.getTitle());
                    probabilityData.put("code", probability.getCode());
                    probabilityLevels.add(probabilityData);
                }
                metadataData.put("probabilityLevels", probabilityLevels);
            }
            
            // Get risk matrix
            if (PropertyValidator.isValid(riskRegister.getRiskMatrix())) {
                // The matrix is loaded again through the repository by the ID of the one linked on
                // the register. If that lookup comes back invalid, the whole riskMatrix key is
                // left out.
                RiskMatrix riskMatrix = riskMatrixRepository.findOne(riskRegister.getRiskMatrix().getId());
                if (PropertyValidator.isValid(riskMatrix)) {
                    HashMap<String, Object> riskMatrixData = new HashMap<>();
                    riskMatrixData.put("id", riskMatrix.getId());
                    riskMatrixData.put("name", riskMatrix.getTitle());
                    
                    // Get risk levels if available
                    if (PropertyValidator.isValid(riskMatrix.getRiskLevelList())) {
                        java.util.List<HashMap<String, Object>> riskLevels = new ArrayList<>();
                        riskMatrix.getRiskLevelList().forEach(level -> {
                            HashMap<String, Object> levelData = new HashMap<>();
                            // The level title is exposed under the key "level". The lower and
                            // upper limits are passed through as stored.
                            levelData.put("level", level.getTitle());
                            levelData.put("lowerLimit", level.getLowerLimit());
                            levelData.put("upperLimit", level.getUpperLimit());
                            levelData.put("color", level.getColor());
                            riskLevels.add(levelData);
                        });
                        riskMatrixData.put("riskLevels", riskLevels);
                    }
                    
                    metadataData.put("riskMatrix", riskMatrixData);
                }
            }
            
            responseJson.put("Data", metadataData);
            LOGGER.debug("Successfully fetched metadata for risk register: {}", registerId);
            
        } catch (Exception e) {
            LOGGER.error("Error fetching metadata for risk register: {}", registerId, e);
            throw e;
        }
        
        return responseJson;
    }

    /**
     * Get solution boards linked to the risk register
     *
     * @param riskRegisterId the ID of the risk register
     * @param startAt the offset for pagination
     * @param pageLimit the number of records per page
     * @return HashMap containing list of linked boards info with pagination
     */
    @Override
    public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt, int pageLimit) throws Exception {
        LOGGER.debug("Fetching linked boards for risk register: {}, startAt: {}, pageLimit: {}", riskRegisterId, startAt, pageLimit);
        
        HashMap<String, Object> response = riskAPIService.getRiskRegisterLinkedBoards(riskRegisterId, startAt, pageLimit);
        
        // Map the response to the V1 format with a capitalized Data key
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        // The values are copied as the service returned them. A key the service left out becomes a
        // null entry under the same V1 name.
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));
        
        return v1Response;
    }

    /**
     * Get list of risks by risk register ID
     *
     * @param riskRegisterId the ID of the risk register
     * @param startAt the offset for pagination
     * @param pageLimit the number of records per page
     * @param fields the fields to include in response
     * @return HashMap containing list of risks with pagination
     */
    @Override
    public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields, String expand, int startAt, int pageLimit) throws Exception {
        LOGGER.debug("Fetching risks for register: {}, startAt: {}, pageLimit: {}, fields: {}", riskRegisterId, startAt, pageLimit, fields);
        
        HashMap<String, Object> response = riskAPIService.getListOfRiskByRiskRegister(riskRegisterId, fields, expand, startAt, pageLimit);
        
        // Map the response to the V1 format with a capitalized Data key
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));
        
        return v1Response;
    }

    /**
     * Fetch risk by risk ID
     *
     * @param id Risk ID
     * @param fields Comma-separated list of fields to include in response
     * @param expand List of objects to expand in response
     * @return HashMap containing risk details
     */
    @Override
    public HashMap<String, Object> getRiskById(String id, String fields, String expand) throws Exception {
        LOGGER.debug("Fetching risk by ID: {}, fields: {}", id, fields);
        
        HashMap<String, Object> response = riskAPIService.getRiskById(id, fields, expand);
        
        // Rename the data key to Data when present
        if (response.containsKey("data")) {
            HashMap<String, Object> v1Response = new LinkedHashMap<>();
            v1Response.put("Data", response.get("data"));
            return v1Response;
        }
        
        return response;
    }

    /**
     * Get the risk register linked to the board
     *
     * @param activeSessionId The board ID
     * @param fields Comma-separated list of fields to include in response
     * @param expand Comma-separated list of fields to expand in response
     * @return HashMap containing linked risk register details
     */
    @Override
    public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand) throws Exception {
        LOGGER.debug("Fetching risk register for board: {}, fields: {}", activeSessionId, fields);
        
        HashMap<String, Object> response = riskAPIService.getRiskRegisterLinkToTheBoard(activeSessionId, fields, expand);

        // Same renaming as getRiskById: only "data" survives as "Data", and a response without it
        // is passed through unchanged.
        if (response.containsKey("data")) {
            HashMap<String, Object> v1Response = new LinkedHashMap<>();
            v1Response.put("Data", response.get("data"));
            return v1Response;
        }
        
        return response;
    }

}
