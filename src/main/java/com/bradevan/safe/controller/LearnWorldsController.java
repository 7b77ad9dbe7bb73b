/*
 * Exposes two GET endpoints that pass straight through to LearnWorldsService, returning whatever
 * ResponseEntity the service builds for single sign-on and for the base URL.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.LearnWorldsService;
import com.bradevan.safe.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/learnworlds")
@RestController
public class LearnWorldsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LearnWorldsController.class);

    private final LearnWorldsService learnWorldsService;

    /**
     * Constructor injection lets the service field be final.
     */
    public LearnWorldsController(LearnWorldsService learnWorldsService) {
        this.learnWorldsService = learnWorldsService;
    }

    @GetMapping("/sso")
    public ResponseEntity<Object> loginToLearnWorlds() {

        LOGGER.debug("*****loginToLearnWorlds**** -----> /learnworlds/sso");

        try {
            // The service's response, status included, is returned unchanged; only a thrown
            // exception is replaced here by an empty-bodied 500.
            return learnWorldsService.loginUser();
        } catch (Exception e) {
            LOGGER.error("Error in loginToLearnWorlds: {}", StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/baseUrl")
    public ResponseEntity<Object> getLearnWorldsBaseUrl() {

        LOGGER.debug("*****getLearnWorldsBaseUrl**** -----> /baseUrl");

        try {
            // Uses the same pass-through as the sign-on endpoint; the debug line above logs
            // "/baseUrl" without the "/learnworlds" prefix that the class mapping adds.
            return learnWorldsService.getBaseUrl();
        } catch (Exception e) {
            LOGGER.error("Error in getLearnWorldsBaseUrl: {}", StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
