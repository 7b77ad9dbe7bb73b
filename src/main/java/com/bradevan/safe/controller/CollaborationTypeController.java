/*
 * Serves create, read, update, delete, link and unlink operations for collaboration types under
 * /collaboration-type. Most handlers delegate to CollaborationTypeServiceImpl, but createType's
 * fallback and updateType read and save through CollaborationTypeRepository directly. Each handler
 * wraps its result in a map with a success flag, putting the data under "types" for the two
 * getAllTypes endpoints and under "type" for every other handler, including those that return
 * lists. Failures are logged and answered with 500 and a body holding only success=false;
 * updateType can also return 404. The raw payload maps are passed to the service as received, so
 * the service decides which keys are read.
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

@RequestMapping("/collaboration-type")
@RestController
public class CollaborationTypeController {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationTypeController.class);

	/**
	 * Only createType's fallback and updateType use the repository directly; all other handlers go
	 * through the service.
	 */
	@Autowired
	private CollaborationTypeRepository collaborationTypeRepository;

	@Autowired
	private CollaborationTypeServiceImpl collaborationTypeService;

	@GetMapping("/all")
	public ResponseEntity<Map<String, Object>> getAllTypes() {
		try {
			// This is the no-argument overload behind /all; the POST /getAllTypes/{id} handler
			// below shares the name but calls a different service overload.
			List<CollaborationType> types = collaborationTypeService.getAllTypes();
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("types", types);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Error fetching collaboration types", e);
			// Errors collapse to a single-entry immutable map, so callers see no message or
			// detail, only success=false.
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
		}
	}
	
	@SuppressWarnings("rawtypes")
	@PostMapping("/context/{id}")
	public ResponseEntity<Map<String, Object>> getTypesRelatedToContext(@PathVariable String id,@RequestBody Map payload) {
		try {
			// The list is returned under the key "type", not "types", so clients read it
			// differently from /all.
			List<CollaborationType> collaborationTypes = collaborationTypeService.getTypesRelatedToContext(id,payload);
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("type", collaborationTypes);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Error fetching collaboration types", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@PostMapping("/create")
	public ResponseEntity<Map<String, Object>> createType(@RequestBody Map payload) {
		try {
			// A context that is not a String makes this cast throw ClassCastException, which ends
			// in the 500 branch.
			String context = (String) payload.get("context");
			CollaborationType collaborationType = new CollaborationType();
			// When the context passes validation, the service builds and saves the type from the
			// whole payload. Otherwise only the title is copied onto a new entity, which is saved
			// directly through the repository.
			if(PropertyValidator.isValid(context)) {
				collaborationType = collaborationTypeService.createType(payload);
			}else {
				String title = (String) payload.get("title");
				collaborationType.setTitle(title);
				// The instance returned by the repository replaces the local one, so the response
				// carries what was saved.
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
	
	@SuppressWarnings("rawtypes")
	@PostMapping("/link/{id}")
	public ResponseEntity<Map<String, Object>> linkCollaborationType(@PathVariable String id, @RequestBody Map payload) {
		try {
			// Call the service to link the type
			List<CollaborationType> collaborationTypes = collaborationTypeService.linkType(id,payload);
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("type", collaborationTypes);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Error creating collaboration type", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
		}
	}
	
	@SuppressWarnings("rawtypes")
	@PostMapping("/unlink/{id}")
	public ResponseEntity<Map<String, Object>> unlinkCollaborationType(@PathVariable String id,@RequestBody Map payload) {
		try {
			// Call the service to unlink the type
			List<CollaborationType> collaborationTypes = collaborationTypeService.unlinkType(id,payload);
			// Link and unlink both respond with the list the service returns, under "type".
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("type", collaborationTypes);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Error unlinking collaboration type", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
		}
	}
	
	@PutMapping("/update/{id}")
	public ResponseEntity<Map<String, Object>> updateType(@PathVariable String id,@RequestBody CollaborationType type) {
		try {
			// Only the title from the body is used, and every other field of the stored type keeps
			// its value. An unknown id returns 404 before any save.
			Optional<CollaborationType> existingTypeOpt = collaborationTypeRepository.findById(id);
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

	@DeleteMapping("/delete/{id}")
	public ResponseEntity<Map<String, Object>> deleteTypeById(@PathVariable String id) {
		try {
			// The entity returned by the service for the deleted id is echoed back under "type".
			CollaborationType deletedType = collaborationTypeService.deleteTypeById(id);
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("type", deletedType);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Error deleting collaboration type", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
		}
	}
	
	@PostMapping("/getAllTypes/{id}")
	public ResponseEntity<Map<String, Object>> getAllTypes(@PathVariable String id,@RequestBody Map<String, String> payload) {
		try {
			// Unlike the handlers above, the error path falls through: the catch only logs, and
			// control then reaches the 500 return after the try block.
			List<CollaborationType> types = collaborationTypeService.getAllTypes(id,payload);
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("types", types);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Failed to get collaboration types for id: {}. Error: {}", id,
					com.bradevan.safe.utils.StringUtils.getTraceString(e));

		}
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
	}
	
	@SuppressWarnings({ "rawtypes" })
	@PostMapping("/createAllTypes/{id}")
	public ResponseEntity<Map<String, Object>> createAllTypes(@PathVariable String id, @RequestBody Map payload) {
		try {
			// The service result is discarded, so a successful response carries only the success
			// flag and no created types.
			collaborationTypeService.createAllTypes(id, payload);
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("Failed to create collaboration types for id: {}. Error: {}", id,
					com.bradevan.safe.utils.StringUtils.getTraceString(e));
		}
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("success", false));
	}
	
}
