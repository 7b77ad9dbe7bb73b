/*
 * Exposes REST endpoints under /workspace/group for creating, listing, updating, deleting, sharing
 * and duplicating link groups. Most of the work goes to WorkSpaceLinksGroupService. The listing
 * endpoint also reads the workspace and its access roles straight from the two repositories and
 * returns them beside the groups. Create, update, share and duplicate answer 500 with an "error"
 * message when they fail. The listing and delete endpoints log the exception and still answer 200
 * with whatever keys were already filled in.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.WorkSpaceLinksGroupDTO;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.WorkSpaceLinksGroupService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workspace/group")
public class WorkSpaceLinksGroupController {

    private final WorkSpaceLinksGroupService workSpaceLinksGroupService;
    /**
     * Used only by the listing endpoint, to load the workspace whose key matches the collection
     * id.
     */
    private final WorkSpaceRepository workSpaceRepository;
    /**
     * Also used only by the listing endpoint, to fetch the roles attached to that workspace.
     */
    private final WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    public WorkSpaceLinksGroupController(WorkSpaceLinksGroupService workSpaceLinksGroupService, WorkSpaceRepository workSpaceRepository, WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository) {
        this.workSpaceLinksGroupService = workSpaceLinksGroupService;
        this.workSpaceRepository = workSpaceRepository;
        this.workSpaceAccessRoleRepository = workSpaceAccessRoleRepository;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkSpaceLinksGroupController.class);

    /**
     * Saves the posted group through the service and returns the stored DTO under "group".
     */
    @PostMapping("/create")
    @ResponseBody
    public ResponseEntity createGroup(@RequestBody WorkSpaceLinksGroupDTO group) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinksGroupDTO workSpaceLinksGroup = workSpaceLinksGroupService.createGroup(group);

            responseJson.put("group", workSpaceLinksGroup);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // The message text says "link" even though this handler creates a group, so client
            // code matching on it must use this exact string.
            responseJson.put("error", "Failed to create link due to an internal error.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the service's map of group lists under "groups" and the matching workspace under
     * "collection".
     */
    @GetMapping("/get/{collectionId}")
    @ResponseBody
    public ResponseEntity getGroupsByCollectionId(@PathVariable String collectionId) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            Map<String, List<WorkSpaceLinksGroupDTO>> groups = workSpaceLinksGroupService.getGroupsByCollectionId(collectionId);

            // Put into the reply before the repository lookups, so if those lookups throw, the
            // client still gets "groups" without "collection".
            responseJson.put("groups", groups);

            // The collection id from the path is used as the workspace key.
            WorkSpace workSpace = workSpaceRepository.findByKey(collectionId);

            List<WorkSpaceAccessRole> accessRoles = new ArrayList<>();

            accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);

            // Roles are attached to the workspace only when this check passes. Otherwise the
            // workspace goes out with whatever roles it already held.
            if (PropertyValidator.isValid(accessRoles)) {
                workSpace.setAccessRoles(accessRoles);
            }

            responseJson.put("collection", workSpace);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // Every path ends here with status 200, including after an exception.
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Updates the group from the posted DTO, which must carry its own identity, since the path
     * holds no id.
     */
    @PutMapping("/update")
    @ResponseBody
    public ResponseEntity updateGroup(@RequestBody WorkSpaceLinksGroupDTO group) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinksGroupDTO updatedGroup = workSpaceLinksGroupService.updateGroup(group);

            responseJson.put("group", updatedGroup);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Failed to update group due to an internal error.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the service's boolean under "success". An exception omits the key and still answers
     * 200.
     */
    @DeleteMapping("/delete/{groupId}")
    @ResponseBody
    public ResponseEntity deleteGroup(@PathVariable String groupId) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            boolean success = workSpaceLinksGroupService.deleteGroup(groupId);

            responseJson.put("success", success);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Passes the raw JSON body to the service unchanged, with no checks on it here, and returns
     * the updated group.
     */
    @PostMapping("/share/{groupId}")
    @ResponseBody
    public ResponseEntity shareGroup(@PathVariable String groupId, @RequestBody Map payload) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinksGroupDTO group = workSpaceLinksGroupService.shareGroup(groupId, payload);

            responseJson.put("group", group);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Failed to share group due to an internal error.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Asks the service to copy the group named in the path, using the posted DTO as input, and
     * returns the new group under "group".
     */
    @PostMapping("/duplicate/{groupId}")
    @ResponseBody
    public ResponseEntity duplicateGroup(@PathVariable String groupId, @RequestBody WorkSpaceLinksGroupDTO payload) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            WorkSpaceLinksGroupDTO group = workSpaceLinksGroupService.duplicateGroup(groupId, payload);

            responseJson.put("group", group);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Failed to duplicate group due to an internal error.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

}
