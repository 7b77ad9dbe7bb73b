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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of RiskApiServiceV1.
 * 
 * This service adapts the existing RiskAPIService to the V1 contract.
 * It maps old response structures to the new ones (renamed response keys).
 */
@Component("RiskApiServiceV1")
@Transactional
public class RiskApiServiceV1Impl implements RiskApiServiceV1 {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskApiServiceV1Impl.class);

    /**
     * Sanitizes user input for logging to prevent log injection attacks.
     * Replaces carriage return, newline, and other line-breaking characters with underscores.
     *
     * @param userInput the user-controlled input string
     * @return sanitized string safe for logging
     */
    private static String sanitizeForLog(String userInput) {
        if (userInput == null) {
            return null;
        }
        // Replace carriage return, newline, and other line-breaking characters
        return userInput.replaceAll("[\\r\\n\\u000B\\u000C\\u0085\\u2028\\u2029]", "_");
    }

    @Autowired
    private RiskAPIService riskAPIService;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskMatrixRepository riskMatrixRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Override
    public HashMap<String, Object> getListOfRiskRegister(String fields, String expand, int startAt, int pageLimit)
            throws Exception {
        LOGGER.debug("Fetching risk registers list - startAt: {}, pageLimit: {}, fields: {}",
                startAt, pageLimit, sanitizeForLog(fields));

        // Call the existing service
        HashMap<String, Object> response = riskAPIService.getListOfRiskRegister(fields, expand, startAt, pageLimit);
        LOGGER.debug("Old service returned response: {}", response);

        // Handle null or empty response
        if (response == null || response.isEmpty()) {
            LOGGER.warn("Old service returned null or empty response");
            HashMap<String, Object> emptyResponse = new LinkedHashMap<>();
            emptyResponse.put("Data", new ArrayList<>());
            emptyResponse.put("startAt", startAt);
            emptyResponse.put("pageLimit", pageLimit);
            emptyResponse.put("total", 0);
            return emptyResponse;
        }

        // Adapt response: rename "data" to "Data" as per new contract
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));

        LOGGER.debug("V1 response: {}", v1Response);
        return v1Response;
    }

    @Override
    public HashMap<String, Object> getRiskRegisterByIdOrKey(String registerIdOrKey, String fields, String expand)
            throws Exception {
        LOGGER.debug("Fetching risk register by ID or key: {}, fields: {}", sanitizeForLog(registerIdOrKey), sanitizeForLog(fields));

        HashMap<String, Object> responseJson = new LinkedHashMap<>();

        try {
            RiskRegister riskRegister = riskRegisterRepository.findOneByIdOrRegisterKey(registerIdOrKey, registerIdOrKey);

            if (PropertyValidator.isValid(riskRegister)) {
                HashMap<String, Object> registerData = new LinkedHashMap<>();
                registerData.put("id", riskRegister.getId());
                registerData.put("key", riskRegister.getRegisterKey());
                registerData.put("title", riskRegister.getRegisterName());

                if (PropertyValidator.isValid(riskRegister.getStatus())) {
                    HashMap<String, String> statusData = new HashMap<>();
                    statusData.put("id", riskRegister.getStatus().getId());
                    statusData.put("status", riskRegister.getStatus().getTitle());
                    registerData.put("status", statusData);
                }

                registerData.put("createdBy", riskRegister.getCreatedBy());
                registerData.put("updatedBy", riskRegister.getUpdatedBy());
                registerData.put("createdOn", riskRegister.getCreatedOn());
                registerData.put("updatedOn", riskRegister.getUpdatedOn());

                responseJson.put("Data", registerData);
            } else {
                responseJson.put("Data", new HashMap<>());
            }

            return responseJson;
        } catch (Exception e) {
            LOGGER.error("Error fetching risk register by ID or key: {}", sanitizeForLog(registerIdOrKey), e);
            throw e;
        }
    }

    @Override
    public HashMap<String, Object> getRiskRegisterMetadata(String registerId) throws Exception {
        LOGGER.debug("Fetching metadata for risk register: {}", sanitizeForLog(registerId));

        HashMap<String, Object> responseJson = new LinkedHashMap<>();
        HashMap<String, Object> metadataData = new LinkedHashMap<>();

        try {
            RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);

            if (!PropertyValidator.isValid(riskRegister)) {
                LOGGER.warn("Risk register not found: {}", sanitizeForLog(registerId));
                responseJson.put("Data", new HashMap<>());
                return responseJson;
            }

            // Add statuses from workflow
            if (PropertyValidator.isValid(riskRegister.getWorkflow())) {
                List<Status> statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());
                if (PropertyValidator.isValid(statuses)) {
                    List<HashMap<String, Object>> statusList = new ArrayList<>();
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

            // Add impact levels
            if (PropertyValidator.isValid(riskRegister.getImpactList())) {
                List<HashMap<String, Object>> impactLevels = new ArrayList<>();
                for (RiskImpact impact : riskRegister.getImpactList()) {
                    HashMap<String, Object> impactData = new HashMap<>();
                    impactData.put("id", impact.getId());
                    impactData.put("title", impact.getTitle());
                    impactData.put("code", impact.getCode());
                    impactLevels.add(impactData);
                }
                metadataData.put("impactLevels", impactLevels);
            }

            // Add probability levels
            if (PropertyValidator.isValid(riskRegister.getProbabilityList())) {
                List<HashMap<String, Object>> probabilityLevels = new ArrayList<>();
                for (RiskProbability probability : riskRegister
                        .getProbabilityList()) {
                    HashMap<String, Object> probabilityData = new HashMap<>();
                    probabilityData.put("id", probability.getId());
                    probabilityData.put("title", probability.getTitle());
                    probabilityData.put("code", probability.getCode());
                    probabilityLevels.add(probabilityData);
                }
                metadataData.put("probabilityLevels", probabilityLevels);
            }

            // Add risk matrix
            if (PropertyValidator.isValid(riskRegister.getRiskMatrix())) {
                RiskMatrix riskMatrix = riskMatrixRepository.findOne(riskRegister.getRiskMatrix().getId());
                if (PropertyValidator.isValid(riskMatrix)) {
                    HashMap<String, Object> riskMatrixData = new HashMap<>();
                    riskMatrixData.put("id", riskMatrix.getId());
                    riskMatrixData.put("name", riskMatrix.getTitle());

                    // Add risk levels
                    if (PropertyValidator.isValid(riskMatrix.getRiskLevelList())) {
                        List<HashMap<String, Object>> riskLevels = new ArrayList<>();
                        riskMatrix.getRiskLevelList().forEach(level -> {
                            HashMap<String, Object> levelData = new HashMap<>();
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
            LOGGER.debug("Successfully fetched metadata for risk register: {}", sanitizeForLog(registerId));
            return responseJson;

        } catch (Exception e) {
            LOGGER.error("Error fetching metadata for risk register: {}", sanitizeForLog(registerId), e);
            throw e;
        }
    }

    @Override
    public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt, int pageLimit)
            throws Exception {
        LOGGER.debug("Fetching linked boards for risk register: {}, startAt: {}, pageLimit: {}",
                sanitizeForLog(riskRegisterId), startAt, pageLimit);

        // Call the existing service
        HashMap<String, Object> response = riskAPIService.getRiskRegisterLinkedBoards(riskRegisterId, startAt,
                pageLimit);

        // Adapt response: rename "data" to "Data"
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));

        return v1Response;
    }

    @Override
    public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields, String expand,
            int startAt, int pageLimit) throws Exception {
        LOGGER.debug("Fetching risks for register: {}, startAt: {}, pageLimit: {}, fields: {}",
                sanitizeForLog(riskRegisterId), startAt, pageLimit, sanitizeForLog(fields));

        // Call the existing service
        HashMap<String, Object> response = riskAPIService.getListOfRiskByRiskRegister(riskRegisterId, fields, expand,
                startAt, pageLimit);

        // Adapt response: rename "data" to "Data"
        HashMap<String, Object> v1Response = new LinkedHashMap<>();
        v1Response.put("Data", response.get("data"));
        v1Response.put("startAt", response.get("startAt"));
        v1Response.put("pageLimit", response.get("pageLimit"));
        v1Response.put("total", response.get("total"));

        return v1Response;
    }

    @Override
    public HashMap<String, Object> getRiskById(String id, String fields, String expand) throws Exception {
        LOGGER.debug("Fetching risk by ID: {}, fields: {}", sanitizeForLog(id), sanitizeForLog(fields));

        // Call the existing service
        HashMap<String, Object> response = riskAPIService.getRiskById(id, fields, expand);

        // Adapt response: rename "data" to "Data"
        if (response.containsKey("data")) {
            HashMap<String, Object> v1Response = new LinkedHashMap<>();
            v1Response.put("Data", response.get("data"));
            return v1Response;
        }

        return response;
    }

    @Override
    public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand)
            throws Exception {
        LOGGER.debug("Fetching risk register for board: {}, fields: {}", sanitizeForLog(activeSessionId), sanitizeForLog(fields));

        // Call the existing service
        HashMap<String, Object> response = riskAPIService.getRiskRegisterLinkToTheBoard(activeSessionId, fields, expand);

        // Adapt response: rename "data" to "Data"
        if (response.containsKey("data")) {
            HashMap<String, Object> v1Response = new LinkedHashMap<>();
            v1Response.put("Data", response.get("data"));
            return v1Response;
        }

        return response;
    }
}
