/*
 * Declares two calls, loginUser and getBaseUrl, each returning a Spring ResponseEntity and able to
 * throw any Exception.
 */
package com.bradevan.safe.service;

import org.springframework.http.ResponseEntity;

public interface LearnWorldsService {
    
    /**
     * Login user to Learnworld
     */
     ResponseEntity<Object> loginUser() throws Exception;

     ResponseEntity<Object> getBaseUrl() throws Exception;
}
