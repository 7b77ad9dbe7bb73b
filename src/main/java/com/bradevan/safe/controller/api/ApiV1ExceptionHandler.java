/*
 * Turns exceptions thrown from StrategicThemeApiV1Controller into JSON bodies of type
 * ApiV1ErrorResponse with a matching HTTP status. The assignableTypes filter keeps this advice
 * from handling exceptions raised by any other controller. Spring sends each exception to the
 * handler whose declared type is the closest match, so the Exception.class handler only receives
 * what the three narrower handlers do not cover. Every handler logs first and then builds its
 * response.
 */
package com.bradevan.safe.controller.api;

import com.bradevan.safe.controller.api.dto.ApiV1ErrorResponse;
import com.bradevan.safe.exception.ApiV1ResourceNotFoundException;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Exception handler for Version 1 API endpoints.
 */
@ControllerAdvice(assignableTypes = StrategicThemeApiV1Controller.class)
public class ApiV1ExceptionHandler {
    
    /**
     * One static logger shared by all handlers; log lines carry the V1 API prefix so they can be
     * told apart from other error logs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiV1ExceptionHandler.class);
    
    /**
     * Maps to 404. It logs at warn level with only the message, while the other handlers log the
     * whole exception through StringUtils.getTraceString.
     */
    @ExceptionHandler(ApiV1ResourceNotFoundException.class)
    public ResponseEntity<ApiV1ErrorResponse> handleResourceNotFound(ApiV1ResourceNotFoundException ex) {
        LOGGER.warn("Resource not found in V1 API: {}", ex.getMessage());
        
        ApiV1ErrorResponse errorResponse = new ApiV1ErrorResponse(ex.getMessage());
        
        return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND);
    }
    
    /**
     * IllegalArgumentException and KendisException both map to 400 and pass ex.getMessage()
     * straight into the body, so any text a thrower puts in the message reaches API callers.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiV1ErrorResponse> handleIllegalArgument(IllegalArgumentException ex) {
        LOGGER.error("Invalid request parameter in V1 API: {}", StringUtils.getTraceString(ex));
        
        ApiV1ErrorResponse errorResponse = new ApiV1ErrorResponse(ex.getMessage());
        
        return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
    }
    
    @ExceptionHandler(KendisException.class)
    public ResponseEntity<ApiV1ErrorResponse> handleKendisException(KendisException ex) {
        LOGGER.error("KendisException in V1 API: {}", StringUtils.getTraceString(ex));
        
        ApiV1ErrorResponse errorResponse = new ApiV1ErrorResponse(ex.getMessage());
        
        return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
    }
    
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiV1ErrorResponse> handleGenericException(Exception ex) {
        LOGGER.error("Unhandled exception in V1 API: {}", StringUtils.getTraceString(ex));
        
        // The client gets a fixed text rather than ex.getMessage(), so the details of unmatched
        // failures appear only in the log.
        ApiV1ErrorResponse errorResponse = new ApiV1ErrorResponse(
            "There are some issues in fetching data.");
        
        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
