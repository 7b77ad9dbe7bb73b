package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

    /**
     * Returns the session id of a board relation on the given release train. Absence is reported
     * as the string "null", never Java null, so the result can always serve as a group key.
     */
    private String resolveSessionGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getBoardRelations() != null) && (!item.getBoardRelations().isEmpty())) {
            Set<String> sessionIds = new HashSet<String>();
            for (BaseItemLink boardRelation : item.getBoardRelations()) {
                // releaseTrainId must not be null or this throws. A relation whose own train id is
                // null just doesn't match.
                if ((releaseTrainId.equals(boardRelation.getReleaseTrainId())) && (boardRelation.getSessionId() != null)) {
                    sessionIds.add(boardRelation.getSessionId());
                }
            }
            // If several distinct ids match, HashSet iteration order decides which one is
            // returned, so it is not a stable choice.
            return sessionIds.isEmpty() ? "null" : sessionIds.iterator().next();
        }
        return "null";
    }

    private String resolveSolutionBoardGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getSolutionRelations() != null) && (!item.getSolutionRelations().isEmpty())) {
            Set<String> solutionIds = new HashSet<String>();
            for (BaseItemLink solutionRelation : item.getSolutionRelations()) {
                if ((releaseTrainId.equals(solutionRelation.getReleaseTrainId())) && (solutionRelation.getSolutionId() != null)) {
                    solutionIds.add(solutionRelation.getSolutionId());
                }
            }
            return solutionIds.isEmpty() ? "null" : solutionIds.iterator().next();
        }
        return "null";
    }

    private String resolveMilestoneGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getMilestoneRelations() != null) && (!item.getMilestoneRelations().isEmpty())) {
            Set<String> milestoneIds = new HashSet<String>();
            for (BaseItemLink milestoneRelation : item.getMilestoneRelations()) {
                if ((releaseTrainId.equals(milestoneRelation.getReleaseTrainId())) && (milestoneRelation.getBaseItemId() != null)) {
                    milestoneIds.add(milestoneRelation.getBaseItemId());
                }
            }
            return milestoneIds.isEmpty() ? "null" : milestoneIds.iterator().next();
        }
        return "null";
    }

    /**
     * Each field-based resolver returns the string "null" when the field or its sub-key is
     * missing.
     */
    private String resolveResponsibleGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("responsible") != null)) {
            // The cast is unchecked; a non-map value under "responsible" throws
            // ClassCastException.
            Map<String, Object> responsible = (Map<String, Object>) item.getFields().get("responsible");
            if (responsible.get("id") != null) return responsible.get("id").toString();
        }
        return "null";
    }

    private String resolveTfsResponsibleGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("AssignedTo") != null)) {
            Map<String, Object> assignedTo = (Map<String, Object>) item.getFields().get("AssignedTo");
            if (assignedTo.get("uniqueName") != null) return assignedTo.get("uniqueName").toString();
        }
        return "null";
    }

    /**
     * Reads the assignee from the ALM fields rather than the regular fields and groups by email
     * address.
     */
    private String resolveJiraResponsibleGroupId(BacklogItem item) {
        if ((item.getAlmFields() != null) && (item.getAlmFields().get("assignee") != null)) {
            Map<String, Object> assignee = (Map<String, Object>) item.getAlmFields().get("assignee");
            if (assignee.get("emailAddress") != null) return assignee.get("emailAddress").toString();
        }
        return "null";
    }

    /**
     * The stored value is stringified as-is, with no trimming or normalisation.
     */
    private String resolveProjectGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsProject") != null)) {
            return item.getFields().get("tfsProject").toString();
        }
        return "null";
    }

    private String resolveAreaPathGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsAreaPath") != null)) {
            return item.getFields().get("tfsAreaPath").toString();
        }
        return "null";
    }

    private String resolveIterationGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsIterationPath") != null)) {
            return item.getFields().get("tfsIterationPath").toString();
        }
        return "null";
    }
}
