/*
 * Serves REST endpoints under /collaboration-type for listing, creating, linking, unlinking,
 * renaming and deleting collaboration types. Most handlers pass the request to
 * CollaborationTypeServiceImpl, while the update handler and the no-context branch of create go
 * straight to CollaborationTypeRepository. Every handler wraps its result in a map with success
 * set to true and returns 200. Any exception is logged and answered with 500 and a body holding
 * only success set to false.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.service.CollaborationTypeServiceImpl;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/collaboration-type")
public class CollaborationTypeController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationTypeController.class);

    /**
     * Used directly only by the context-free create branch and by update's lookup and save; the
     * other handlers go through the service.
     */
    @Autowired
    private CollaborationTypeRepository collaborationTypeRepository;

    @Autowired
    private CollaborationTypeServiceImpl collaborationTypeService;

    /**
     * Returns the full list under the plural key types, unlike the other handlers, which use the
     * singular key type even when the value is a list.
     */
    @GetMapping("/all")
    public ResponseEntity<Map<String, Object>> getAllTypes() {
        try {
            List<CollaborationType> types = collaborationTypeService.getAllTypes();
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("types", types);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error fetching collaboration types", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Collections.singletonMap("success", false));
        }
    }

    /**
     * Mapped as POST so the service can receive a request body alongside the path id; both are
     * passed through unchanged and the resulting list goes under type.
     */
    @PostMapping("/context/{id}")
    public ResponseEntity<Map<String, Object>> getTypesRelatedToContext(@PathVariable String id, @RequestBody Map payload) {
        try {
            List<CollaborationType> collaborationTypes = collaborationTypeService.getTypesRelatedToContext(id, payload);
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("type", collaborationTypes);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error fetching collaboration types", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Collections.singletonMap("success", false));
        }
    }

    @PostMapping("/create")
    public ResponseEntity<Map<String, Object>> createType(@RequestBody Map payload) {
        try {
            // The cast throws ClassCastException when context holds a non-string value, which the
            // catch turns into a 500.
            String context = (String) payload.get("context");
            // This empty instance is only saved in the else branch; when context is valid it is
            // discarded and replaced by the service's result.
            CollaborationType collaborationType = new CollaborationType();

            // With a valid context the whole payload goes to the service; otherwise only title is
            // read and the entity is saved through the repository, so any other payload keys are
            // ignored.
            if (PropertyValidator.isValid(context)) {
                collaborationType = collaborationTypeService.createType(payload);
            } else {
                String title = (String) payload.get("title");
                collaborationType.setTitle(title);
                // Reassigned so the response carries the instance returned by save rather than the
                // unsaved one.
                collaborationType = collaborationTypeRepository.save(collaborationType);
            }

            Map<String, Object> response = new HashMap<>();

            response.put("success", true);
            response.put("type", collaborationType);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error creating collaboration type", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
        }
    }

    /**
     * Delegates linking to the service with the path id and raw payload, returning the list it
     * gives back under type.
     */
    @PostMapping("/link/{id}")
    public ResponseEntity<Map<String, Object>> linkCollaborationType(@PathVariable String id, @RequestBody Map payload) {
        try {
            List<CollaborationType> collaborationTypes = collaborationTypeService.linkType(id, payload);
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("type", collaborationTypes);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error creating collaboration type", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
        }
    }


    /**
     * Mirror of link: same inputs and response shape, with the service's unlinkType doing the
     * work.
     */
    @PostMapping("/unlink/{id}")
    public ResponseEntity<Map<String, Object>> unlinkCollaborationType(@PathVariable String id, @RequestBody Map payload) {
        try {
            List<CollaborationType> collaborationTypes = collaborationTypeService.unlinkType(id, payload);
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("type", collaborationTypes);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error unlinking collaboration type", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
        }
    }

    /**
     * The body is bound to a full CollaborationType but only its title is copied onto the stored
     * entity; every other field of the body is ignored.
     */
    @PutMapping("/update/{id}")
    public ResponseEntity<Map<String, Object>> updateType(@PathVariable String id, @RequestBody CollaborationType type) {
        try {
            Optional<CollaborationType> existingTypeOpt = collaborationTypeRepository.findById(id);
            // A missing id gives 404 with success false, distinct from the 500 used for
            // exceptions.
            if (!existingTypeOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.singletonMap("success", false));
            }

            CollaborationType existingType = existingTypeOpt.get();
            existingType.setTitle(type.getTitle());
            CollaborationType collabType = collaborationTypeRepository.save(existingType);

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("type", collabType);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error updating collaboration type", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
        }
    }

    /**
     * Returns the entity the service reports as deleted under type, so callers can see what was
     * removed.
     */
    @DeleteMapping("/delete/{id}")
    public ResponseEntity<Map<String, Object>> deleteTypeById(@PathVariable String id) {
        try {
            CollaborationType deletedType = collaborationTypeService.deleteTypeById(id);

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("type", deletedType);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error deleting collaboration type", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Collections.singletonMap("success", false));
        }
    }

}
