/*
 * Carries one kanban activity record to callers. fromEntity copies the KanbanActivity getters into
 * private fields and attaches an actor that is passed in separately. Plain getters and setters
 * then expose the values for serialization or later changes. The paired from and to lane fields
 * each hold a lane name, colour and text colour.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.KanbanActivity;

import java.util.Date;

public class KanbanActivityDTO {
    private String id;
    private String kanbanEventType;
    /**
     * Set from the actor argument rather than read from the activity, so it is only as complete as
     * the participant the caller supplies.
     */
    private KanbanParticipantDTO kanbanActor;
    private Date kanbanEventTime;
    private String kanbanItemKey;
    private String kanbanItemTitle;
    private String kanbanItemUrl;
    private String kanbanItemId;
    private String kanbanFromLaneName;
    private String kanbanToLaneName;
    private String kanbanFromLaneColor;
    private String kanbanFromLaneTextColor;
    private String kanbanToLaneColor;
    private String kanbanToLaneTextColor;
    private String kanbanEventDetail;

    /**
     * Returns null for a null activity, even if an actor is given. A null actor is accepted and
     * just leaves kanbanActor null. Every other field takes the matching getter's value, with no
     * formatting or defaults.
     */
    public static KanbanActivityDTO fromEntity(KanbanActivity activity, KanbanParticipantDTO actor) {
        if (activity == null) {
            return null;
        }
        KanbanActivityDTO dto = new KanbanActivityDTO();
        dto.id = activity.getId();
        dto.kanbanEventType = activity.getKanbanEventType();
        // The only field not taken from the entity; this method does no lookup, so the caller must
        // resolve the participant before calling.
        dto.kanbanActor = actor;
        dto.kanbanEventTime = activity.getKanbanEventTime();
        dto.kanbanItemKey = activity.getKanbanItemKey();
        dto.kanbanItemTitle = activity.getKanbanItemTitle();
        dto.kanbanItemUrl = activity.getKanbanItemUrl();
        dto.kanbanItemId = activity.getKanbanItemId();
        dto.kanbanFromLaneName = activity.getKanbanFromLaneName();
        dto.kanbanToLaneName = activity.getKanbanToLaneName();
        dto.kanbanFromLaneColor = activity.getKanbanFromLaneColor();
        dto.kanbanFromLaneTextColor = activity.getKanbanFromLaneTextColor();
        dto.kanbanToLaneColor = activity.getKanbanToLaneColor();
        dto.kanbanToLaneTextColor = activity.getKanbanToLaneTextColor();
        dto.kanbanEventDetail = activity.getKanbanEventDetail();
        return dto;
    }

    public String getId() {
        return id;
    }

    /**
     * Setters store values without checks, so a DTO built by fromEntity can be changed afterwards,
     * for instance to swap the actor through setKanbanActor.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getKanbanEventType() {
        return kanbanEventType;
    }

    public void setKanbanEventType(String kanbanEventType) {
        this.kanbanEventType = kanbanEventType;
    }

    public KanbanParticipantDTO getKanbanActor() {
        return kanbanActor;
    }

    public void setKanbanActor(KanbanParticipantDTO kanbanActor) {
        this.kanbanActor = kanbanActor;
    }

    public Date getKanbanEventTime() {
        return kanbanEventTime;
    }

    public void setKanbanEventTime(Date kanbanEventTime) {
        this.kanbanEventTime = kanbanEventTime;
    }

    public String getKanbanItemKey() {
        return kanbanItemKey;
    }

    public void setKanbanItemKey(String kanbanItemKey) {
        this.kanbanItemKey = kanbanItemKey;
    }

    public String getKanbanItemTitle() {
        return kanbanItemTitle;
    }

    public void setKanbanItemTitle(String kanbanItemTitle) {
        this.kanbanItemTitle = kanbanItemTitle;
    }

    public String getKanbanItemUrl() {
        return kanbanItemUrl;
    }

    public void setKanbanItemUrl(String kanbanItemUrl) {
        this.kanbanItemUrl = kanbanItemUrl;
    }

    public String getKanbanItemId() {
        return kanbanItemId;
    }

    public void setKanbanItemId(String kanbanItemId) {
        this.kanbanItemId = kanbanItemId;
    }

    public String getKanbanFromLaneName() {
        return kanbanFromLaneName;
    }

    public void setKanbanFromLaneName(String kanbanFromLaneName) {
        this.kanbanFromLaneName = kanbanFromLaneName;
    }

    public String getKanbanToLaneName() {
        return kanbanToLaneName;
    }

    public void setKanbanToLaneName(String kanbanToLaneName) {
        this.kanbanToLaneName = kanbanToLaneName;
    }

    public String getKanbanFromLaneColor() {
        return kanbanFromLaneColor;
    }

    public void setKanbanFromLaneColor(String kanbanFromLaneColor) {
        this.kanbanFromLaneColor = kanbanFromLaneColor;
    }

    public String getKanbanFromLaneTextColor() {
        return kanbanFromLaneTextColor;
    }

    public void setKanbanFromLaneTextColor(String kanbanFromLaneTextColor) {
        this.kanbanFromLaneTextColor = kanbanFromLaneTextColor;
    }

    public String getKanbanToLaneColor() {
        return kanbanToLaneColor;
    }

    public void setKanbanToLaneColor(String kanbanToLaneColor) {
        this.kanbanToLaneColor = kanbanToLaneColor;
    }

    public String getKanbanToLaneTextColor() {
        return kanbanToLaneTextColor;
    }

    public void setKanbanToLaneTextColor(String kanbanToLaneTextColor) {
        this.kanbanToLaneTextColor = kanbanToLaneTextColor;
    }

    /**
     * Detail text is passed through from the entity unchanged.
     */
    public String getKanbanEventDetail() {
        return kanbanEventDetail;
    }

    public void setKanbanEventDetail(String kanbanEventDetail) {
        this.kanbanEventDetail = kanbanEventDetail;
    }
}
