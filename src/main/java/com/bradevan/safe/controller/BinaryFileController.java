/*
 * Each handler starts a fresh response map, logs a START line at debug, stores the
 * FileUploaderService result under its key and logs END only on the success path, so a failed call
 * shows the error lines without an END.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.FileUploaderService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Endpoints to upload, fetch and clear stored binary files. On success the service result goes
 * under a single key with 200. On failure a generic error message goes under "kendisError" and the
 * status is 500.
 */
@RestController
@RequestMapping("/binary-file")
public class BinaryFileController {
    private static final Logger LOGGER = LoggerFactory.getLogger(BinaryFileController.class);

    @Autowired
    private FileUploaderService fileUploaderService;

    /**
     * No method attribute, so /upload is reachable with any HTTP method; the file must arrive as a
     * multipart part named image.
     */
    @RequestMapping("/upload")
    public ResponseEntity<Object> uploadImage(@RequestParam("image") MultipartFile imageFile) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            LOGGER.debug("*****uploadImage**** -----> /binary-file/upload   START");
            // If uploadPhoto throws, nothing has been put yet, so the 500 body carries only the
            // kendisError key.
            responseJson.put("uploadedFile", fileUploaderService.uploadPhoto(imageFile));
        } catch (Exception e) {
            // The exception detail goes to the log, not to the client, which sees only the fixed
            // message.
            responseJson.put("kendisError", "Internal server error");
            LOGGER.error("*****uploadImage**** -----> Exception Occurred. ---------------");
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        LOGGER.debug("*****uploadImage**** -----> /binary-file/upload   END");
        // Success and failure bodies are both plain maps, so clients tell them apart by status or
        // by the presence of kendisError.
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Also unrestricted by HTTP method; fileId comes from the query string and is required, so
     * Spring rejects a request without it with 400.
     */
    @RequestMapping("/get")
    public ResponseEntity<Object> getImage(@RequestParam("fileId") String fileId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            LOGGER.debug("*****getImage**** -----> /binary-file/get   START");
            responseJson.put("file", fileUploaderService.getImage(fileId));
        } catch (Exception e) {
            responseJson.put("kendisError", "Internal server error");
            LOGGER.error("*****getImage**** -----> Exception Occurred. ---------------");
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        LOGGER.debug("*****getImage**** -----> /binary-file/get   END");
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Unlike the other two mappings, this one only answers DELETE and takes fileId from the path
     * rather than a query parameter.
     */
    @RequestMapping(value = "/clear/{fileId}", method = RequestMethod.DELETE)
    public ResponseEntity<Object> clearImage(@PathVariable("fileId") String fileId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            LOGGER.debug("*****clearImage**** -----> /binary-file/clear   START");
            // The clear result is stored under file, the same key the get handler uses.
            responseJson.put("file", fileUploaderService.clearImage(fileId));
        } catch (Exception e) {
            responseJson.put("kendisError", "Internal server error");
            LOGGER.error("*****clearImage**** -----> Exception Occurred. ---------------");
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        LOGGER.debug("*****clearImage**** -----> /binary-file/clear   END");
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

}
