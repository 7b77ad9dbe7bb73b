/*
 * Maintains strategic theme types and theme priorities through their two repositories, driven by
 * untyped request maps. Each method reads the keys "title", "id" and "sequence" as it needs them,
 * checks them with PropertyValidator, and then creates, loads and updates, or deletes the entity.
 * Failed validation or a missing record yields a map with success false and a "reason". Otherwise
 * the map holds success true and the entity under "type", even for priorities.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.repository.StrategicThemePriorityRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesTypeRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StrategicThemeServiceImpl implements StrategicThemeService {
	
	/**
	 * Both repositories are set by Spring field injection, so an instance created with new has
	 * null repositories and fails on first use.
	 */
	@Autowired
	private StrategicThemesTypeRepository strategicThemesTypeRepository;
	
	@Autowired
	private StrategicThemePriorityRepository strategicThemePriorityRepository;

	@Override
	public HashMap<String, Object> createThemeType(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		// The cast runs before validation, so a title value that is not a String throws
		// ClassCastException instead of producing the "Invalid Title" response.
		String title = (String) request.getOrDefault("title", null);
		if (PropertyValidator.isValid(title)) {
			StrategicThemesType themesType = new StrategicThemesType();
			themesType.setTitle(title);
			// The variable is reassigned to the instance that save returns, so the response
			// carries the entity as persisted rather than the unsaved object.
			themesType = strategicThemesTypeRepository.save(themesType);
			response.put("success", true);
			response.put("type", themesType);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Title");
		}
		return response;
	}

	@Override
	public HashMap<String, Object> editThemeType(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String title = (String) request.getOrDefault("title", null);
		String id = (String) request.getOrDefault("id", null);
		Object sequenceObj = request.get("sequence");
		Double sequence = null;
		// Long, Double and Integer values are each widened to Double, so Integer 3 becomes 3.0.
		// Any other type, such as the String "3", leaves sequence null.
		if (sequenceObj instanceof Long) {
			sequence = ((Long) sequenceObj).doubleValue();
		} else if (sequenceObj instanceof Double) {
			sequence = (Double) sequenceObj;
		} else if (sequenceObj instanceof Integer) {
			sequence = ((Integer) sequenceObj).doubleValue();
		}
		// A missing id, a missing title and an id with no stored record all produce the same
		// "Invalid Id or Title" reason, so callers cannot tell these cases apart.
		if (PropertyValidator.isValid(title) && PropertyValidator.isValid(id)) {
			StrategicThemesType themesType = strategicThemesTypeRepository.findOne(id);
			if (themesType == null) {
				response.put("success", false);
				response.put("reason", "Invalid Id or Title");
				return response;
			}
			themesType.setTitle(title);
			// Sequence is optional here: when it is absent or rejected, the stored sequence stays
			// as it was while the title is still updated.
			if(PropertyValidator.isValid(sequence)) {
				themesType.setSequence(sequence);
			}
			themesType = strategicThemesTypeRepository.save(themesType);
			response.put("success", true);
			response.put("type", themesType);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Id or Title");
		}
		return response;
	}

	@Override
	public HashMap<String, Object> createThemePriority(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String title = (String) request.getOrDefault("title", null);
		if (PropertyValidator.isValid(title)) {
			StrategicThemePriority themePriority = new StrategicThemePriority();
			themePriority.setTitle(title);
			themePriority = strategicThemePriorityRepository.save(themePriority);
			response.put("success", true);
			// The priority is returned under the key "type", the same key used for theme types, so
			// callers read one key for both.
			response.put("type", themePriority);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Title");
		}
		return response;
	}

	@Override
	public HashMap<String, Object> editThemePriority(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String title = (String) request.getOrDefault("title", null);
		String id = (String) request.getOrDefault("id", null);
		Object sequenceObj = request.get("sequence");
		Double sequence = null;
		// Uses the same widening as editThemeType: Long 7 gives 7.0, and types other than Long,
		// Double or Integer leave sequence null.
		if (sequenceObj instanceof Long) {
			sequence = ((Long) sequenceObj).doubleValue();
		} else if (sequenceObj instanceof Double) {
			sequence = (Double) sequenceObj;
		} else if (sequenceObj instanceof Integer) {
			sequence = ((Integer) sequenceObj).doubleValue();
		}
		if (PropertyValidator.isValid(title) && PropertyValidator.isValid(id)) {
			StrategicThemePriority themePriority = strategicThemePriorityRepository.findOne(id);
			if (themePriority == null) {
				response.put("success", false);
				response.put("reason", "Invalid Id or Title");
				return response;
			}
			themePriority.setTitle(title);
			if(PropertyValidator.isValid(sequence)) {
				themePriority.setSequence(sequence);
			}
			themePriority = strategicThemePriorityRepository.save(themePriority);
			response.put("success", true);
			response.put("type", themePriority);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Id or Title");
		}
		return response;
	}

	@Override
	public HashMap<String, Object> deleteThemeType(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String id = (String) request.getOrDefault("id", null);
		if (PropertyValidator.isValid(id)) {
			StrategicThemesType themesType = strategicThemesTypeRepository.findOne(id);
			if (themesType == null) {
				response.put("success", false);
				response.put("reason", "Invalid Id");
				return response;
			}
			// Mark the type as deleted before removing it
			themesType.setRowStatus(1);
			// After deletion the response still returns the entity object, which carries the row
			// status set just above.
			strategicThemesTypeRepository.delete(themesType);
			response.put("success", true);
			response.put("type", themesType);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Id");
		}
		return response;
	}

	@Override
	public HashMap<String, Object> deleteThemePriority(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String id = (String) request.getOrDefault("id", null);
		if (PropertyValidator.isValid(id)) {
			StrategicThemePriority themePriority = strategicThemePriorityRepository.findOne(id);
			if (themePriority == null) {
				response.put("success", false);
				response.put("reason", "Invalid Id");
				return response;
			}
			// Unlike theme type deletion, no row status is set before this delete, so the returned
			// entity keeps the values it was loaded with.
			strategicThemePriorityRepository.delete(themePriority);
			response.put("success", true);
			response.put("type", themePriority);
		} else {
			response.put("success", false);
			response.put("reason", "Invalid Id");
		}
		return response;
	}
	
}
