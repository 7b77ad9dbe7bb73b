package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private void populateObjectiveGroupInTheme(Map<String, Object> theme, BaseItem parent) {
        if (PropertyValidator.isValid(theme)) {
            List<Map<String,Object>> objectiveGroups = (List<Map<String,Object>>) theme.getOrDefault("objectiveGroups", new ArrayList<>());
            Map<String,Object> group = new HashMap<>();
            group.put("id", parent.getId());
            group.put("title", parent.getTitle());
            group.put("description", parent.getDescription());
            group.put("baseItemLinks", parent.getBaseItemLinks());
            group.put("status", parent.getStatus());
            group.put("sequence", parent.getSequence());
            // No id check here, so the same parent passed twice yields two groups.
            objectiveGroups.add(group);
            // Needed when the key was absent, because getOrDefault returns a fresh list that the
            // theme does not hold.
            theme.put("objectiveGroups", objectiveGroups);
        }
    }
}
