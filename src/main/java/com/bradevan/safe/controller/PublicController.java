/*
 * Answers GET /public/alm-secret with a one-entry map under the key almSecret, filled from the
 * alm.plugin.secret property that Spring injects; any exception while building the reply is logged
 * as a trace and becomes an empty 500 response.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/public")
public class PublicController {

    /**
     * Resolved once when the bean is created, with no default, so an unresolved property stops
     * startup.
     */
    @Value("${alm.plugin.secret}")
    private String almPluginSecret;
    private static final Logger LOGGER = LoggerFactory.getLogger(PublicController.class);

    @GetMapping("/alm-secret")
    public ResponseEntity<Map<String, Object>> getAlmSecret() {
        try {
            Map<String, Object> response = new HashMap<>();
            response.put("almSecret", almPluginSecret);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception ex) {
            // Logs the whole trace string so the cause stays visible; the 500 reply carries no
            // body.
            LOGGER.error(StringUtils.getTraceString(ex));
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


}
