/*
 * Exposes one POST endpoint that hands the raw JSON body, bound as a map, to DependencyAIService
 * and returns the service's map with 200. Any exception from the service becomes a 500 whose body
 * holds success=false, an error message and the exception's simple class name.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.DependencyAIService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for dependency AI content generation
 */
@RestController
@RequestMapping("/dependencies")
public class DependencyAIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyAIController.class);

    /**
     * The only collaborator, and it does all content generation.
     */
    @Autowired
    private DependencyAIService dependencyAIService;

    /**
     * Generate AI content for a dependency
     * POST /dependencies/ai/generate-dependency-content
     *
     * @param request request body passed on to the service
     * @return Generated AI content, or an error description
     */
    @PostMapping("/ai/generate-dependency-content")
    public ResponseEntity<Object> generateDependencyContent(@RequestBody Map<String, Object> request) {
        try {
            LOGGER.info("Received request to generate AI dependency content");

            // The request map is passed on unchanged, with no checks here.
            Map<String, Object> result = dependencyAIService.generateDependencyContent(request);

            return ResponseEntity.ok(result);

        } catch (Exception e) {
            // Passing the exception as the last argument makes SLF4J log its stack trace.
            LOGGER.error("Error generating dependency content", e);

            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            // A null or empty exception message falls back to the fixed generic text.
            errorResponse.put("error",
                    e.getMessage() != null && !e.getMessage().isEmpty() ?
                            e.getMessage() : "An error occurred while generating dependency content.");
            // Gives the unqualified class name, for example IllegalStateException, so clients can
            // tell failure kinds apart.
            errorResponse.put("errorType", e.getClass().getSimpleName());

            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
