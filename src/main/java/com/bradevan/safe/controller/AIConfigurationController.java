/*
 * Exposes the admin AI configuration over HTTP under /admin/ai-config: a POST saves a request DTO
 * and a GET reads the current settings, and both hand the work straight to AIConfigurationService.
 * Each handler returns the service's response DTO with 200. On any exception it logs the trace and
 * answers 500 with a new DTO marked unsuccessful.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.AIConfigurationRequestDTO;
import com.bradevan.safe.dto.AIConfigurationResponseDTO;
import com.bradevan.safe.service.AIConfigurationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/ai-config")
public class AIConfigurationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AIConfigurationController.class);

    @Autowired
    private AIConfigurationService aiConfigurationService;

    @PostMapping("/save")
    public ResponseEntity<AIConfigurationResponseDTO> saveAIConfiguration(@RequestBody AIConfigurationRequestDTO requestDTO) {
        // Exceptions thrown by the service become a 500 whose message is the fixed text below, so
        // exception details stay out of the response body and the full trace goes only to the log.
        try {
            AIConfigurationResponseDTO response = aiConfigurationService.saveAIConfiguration(requestDTO);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error in saveAIConfiguration: " + com.bradevan.safe.utils.StringUtils.getTraceString(e));
            AIConfigurationResponseDTO errorResponse = new AIConfigurationResponseDTO();
            errorResponse.setSuccess(false);
            errorResponse.setMessage("Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/get")
    public ResponseEntity<AIConfigurationResponseDTO> getAIConfiguration() {
        try {
            // Reading takes no input, and the returned DTO is passed through unchanged with 200.
            AIConfigurationResponseDTO response = aiConfigurationService.getAIConfiguration();
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error in getAIConfiguration: " + com.bradevan.safe.utils.StringUtils.getTraceString(e));
            AIConfigurationResponseDTO errorResponse = new AIConfigurationResponseDTO();
            errorResponse.setSuccess(false);
            errorResponse.setMessage("Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
