/*
 * Exposes REST endpoints under /workspace/link that create, update, delete, move and copy
 * workspace links and reorder links or groups, each one handing its path and body values to
 * WorkSpaceLinkService. Every handler builds a fresh map that Spring serialises as the JSON body.
 * Exceptions are caught, and their stack trace is logged through StringUtils.getTraceString. The
 * handlers differ in how failure reaches the client. The link handlers still answer 200, with an
 * empty body or with "success": false. Only the two sequence endpoints switch to 400 and add an
 * "error" message.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.WorkSpaceLinkDTO;
import com.bradevan.safe.service.WorkSpaceLinkService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workspace/link")
public class WorkSpaceLinkController {

    /**
     * Injected through the constructor, and the only collaborator; the handlers keep no other
     * state between requests.
     */
    private final WorkSpaceLinkService workSpaceLinkService;

    @Autowired
    public WorkSpaceLinkController(WorkSpaceLinkService workSpaceLinkService) {
        this.workSpaceLinkService = workSpaceLinkService;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkSpaceLinkController.class);

    /**
     * Creates a link inside the group named in the path and returns the saved DTO under "link".
     */
    @PostMapping("/create/{groupId}")
    @ResponseBody
    public ResponseEntity createLink(@PathVariable String groupId, @RequestBody WorkSpaceLinkDTO linkData) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinkDTO workSpaceLink = workSpaceLinkService.createLink(groupId, linkData);

            responseJson.put("link", workSpaceLink);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // Reached only when the service throws; the map is still empty here, so the client gets {}
        // with status 200.
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Updates the link named in the path. On failure the "link" key is never added, so the reply
     * is {} with status 200 rather than an error code.
     */
    @PutMapping("/update/{linkId}")
    @ResponseBody
    public ResponseEntity updateLink(@PathVariable String linkId, @RequestBody WorkSpaceLinkDTO linkData) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinkDTO workSpaceLink = workSpaceLinkService.updateLink(linkId, linkData);

            responseJson.put("link", workSpaceLink);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the service's boolean under "success". An exception leaves that key out entirely
     * rather than setting it to false.
     */
    @DeleteMapping("/delete/{linkId}")
    @ResponseBody
    public ResponseEntity deleteLink(@PathVariable String linkId) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            boolean success = workSpaceLinkService.deleteLink(linkId);

            responseJson.put("success", success);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Takes the link id from the JSON body's "linkId" field, not from the path, and moves it from
     * the source group to the destination group.
     */
    @PostMapping("/move/{sourceGroupId}/{destinationGroupId}")
    @ResponseBody
    public ResponseEntity moveLink(@PathVariable String sourceGroupId, @PathVariable String destinationGroupId, @RequestBody Map<String, String> requestBody) {
        String linkId = requestBody.get("linkId");
        boolean success = false;
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            // When linkId fails this check the service is not called and no "success" key is
            // written, so the body is {}.
            if (PropertyValidator.isValid(linkId)) {
                success = workSpaceLinkService.moveLink(sourceGroupId, destinationGroupId, linkId);
                responseJson.put("success", success);
            }
        } catch (Exception e) {
            responseJson.put("success", false);
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Copies one link into every group listed in "destinationGroupIds" and returns the new copies
     * as a map under "links".
     */
    @PostMapping("/copy")
    @ResponseBody
    public ResponseEntity copyLinkToMultipleGroups(@RequestBody Map<String, Object> requestBody) {
        // These casts run before the try block, so a body whose values have other JSON types fails
        // here, outside this handler's catch.
        String linkId = (String) requestBody.get("linkId");
        List<String> destinationGroupIds = (List<String>) requestBody.get("destinationGroupIds");
        // Starts as an empty map so the catch branch can still send "links" as {} when the service
        // throws.
        Map<String, WorkSpaceLinkDTO> copiedLinks = new HashMap<>();
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            // A missing or empty destination list, or an invalid linkId, skips the service call
            // and leaves the body as {}.
            if (PropertyValidator.isValid(linkId) && destinationGroupIds != null && !destinationGroupIds.isEmpty()) {
                copiedLinks = workSpaceLinkService.copyLinkToMultipleGroups(destinationGroupIds, linkId);
                responseJson.put("success", true);
                responseJson.put("links", copiedLinks);
            }
        } catch (Exception e) {
            responseJson.put("success", false);
            responseJson.put("links", copiedLinks);
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Passes the whole request body to the service, which returns the resulting sequences keyed by
     * string, echoed under "sequences".
     */
    @PostMapping("/update-sequence/{groupId}")
    @ResponseBody
    public ResponseEntity<Object> updateLinkSequence(@PathVariable String groupId,
                                                     @RequestBody Map<String, Object> requestBody) {
        try {
            Map<String, String> sequences = workSpaceLinkService.updateSequence(groupId, requestBody);
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("sequences", sequences);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Failed to update link sequence");
            // Unlike the link handlers above, a failure here is reported with status 400 and a
            // fixed message, and no partial sequences are returned.
            return new ResponseEntity(errorResponse, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Does the same for groups within the collection named by collectionKey, delegating to
     * updateGroupSequence.
     */
    @PostMapping("/group/update-sequence/{collectionKey}")
    @ResponseBody
    public ResponseEntity<Object> updateGroupSequence(@PathVariable String collectionKey,
                                                      @RequestBody Map<String, Object> requestBody) {
        try {
            Map<String, String> sequences = workSpaceLinkService.updateGroupSequence(collectionKey, requestBody);
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("sequences", sequences);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Failed to update group sequence");
            return new ResponseEntity(errorResponse, HttpStatus.BAD_REQUEST);
        }
    }

}
