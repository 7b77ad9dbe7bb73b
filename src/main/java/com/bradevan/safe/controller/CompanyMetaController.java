/*
 * Lets admins save and read a company description through /admin/description/save and
 * /admin/description, with cross-origin requests allowed from any origin. Both handlers return the
 * map built by CompanyMetaService with 200. On an exception they log it and respond through
 * createErrorResponse with success=false and the exception message appended.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.CompanyMetaDTO;
import com.bradevan.safe.service.CompanyMetaService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin")
@CrossOrigin(origins = "*")
public class CompanyMetaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompanyMetaController.class);

    @Autowired
    private CompanyMetaService companyMetaService;

    @PostMapping("/description/save")
    public ResponseEntity<Map<String, Object>> saveCompanyMeta(@RequestBody CompanyMetaDTO companyMetaDTO) {
        LOGGER.info("Received company meta save request");
        try {
            // The service map is returned as it is, so the success flag and other fields in it are
            // whatever the service sets.
            Map<String, Object> response = companyMetaService.saveCompanyMeta(companyMetaDTO);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error saving company meta", e);
            return createErrorResponse("Internal server error: " + e.getMessage());
        }
    }

    @GetMapping("/description")
    public ResponseEntity<Map<String, Object>> getCompanyMeta() {
        LOGGER.info("Received company meta fetch request");
        try {
            Map<String, Object> response = companyMetaService.getCompanyMeta();
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error fetching company meta", e);
            return createErrorResponse("Internal server error: " + e.getMessage());
        }
    }

    /**
     * Builds the failure body that both handlers use and always answers 400, so a service
     * exception reaches the client as 400 with a message such as "Internal server error:
     * <exception message>". A null exception message appears as "null".
     */
    private ResponseEntity<Map<String, Object>> createErrorResponse(String errorMessage) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("message", errorMessage);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }
}
