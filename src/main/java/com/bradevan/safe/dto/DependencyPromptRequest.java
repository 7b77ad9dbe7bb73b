package com.bradevan.safe.dto;

import java.util.List;

/**
 * Request DTO for auto-generating dependency descriptions from user prompts.
 */
public class DependencyPromptRequest {
    /** Title of the source feature/evolution. */
    private String sourceItemTitle;

    /** Teams and sprints of source. */
    private String sourceTeamsAndSprints;

    /** List of target feature titles involved in the dependency. */
    private List<String> targetItemTitles;

    /** Teams and sprints of target. */
    private String targetTeamsAndSprints;

    /** Type of dependency link. */
    private String linkType;

    /** User's free-form prompt describing what needs to be done. */
    private String userPrompt;


    /** Board of source feature. */
    private String sourceBoard;

    /** Board of target feature. */
    private String targetBoard;

    /** Whether this is a regeneration request. */
    private boolean isRegeneration;

    /** Existing summary to reference during regeneration. */
    private String existingSummary;

    /** Existing description to reference during regeneration. */
    private String existingDescription;

    /** Whether summary should be regenerated. */
    private boolean regenerateSummary;

    /** Whether description should be regenerated. */
    private boolean regenerateDescription;

    /** Additional context provided by user. */
    private String additionalContext;

    /** Who is responsible for managing this dependency. */
    private String responsible;

    /** Target resolution date. */
    private String targetDate;

    /** Current status of the dependency. */
    private String status;

    public String getSourceItemTitle() {
        return sourceItemTitle;
    }

    public void setSourceItemTitle(String sourceItemTitle) {
        this.sourceItemTitle = sourceItemTitle;
    }

    /**
     * Teams and sprints arrive as one preformatted string, not a structured list, so nothing here
     * parses or checks them.
     */
    public String getSourceTeamsAndSprints() {
        return sourceTeamsAndSprints;
    }

    public void setSourceTeamsAndSprints(String sourceTeamsAndSprints) {
        this.sourceTeamsAndSprints = sourceTeamsAndSprints;
    }

    public List<String> getTargetItemTitles() {
        return targetItemTitles;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through the getter.
     * The list may be null or empty.
     */
    public void setTargetItemTitles(List<String> targetItemTitles) {
        this.targetItemTitles = targetItemTitles;
    }

    public String getTargetTeamsAndSprints() {
        return targetTeamsAndSprints;
    }

    public void setTargetTeamsAndSprints(String targetTeamsAndSprints) {
        this.targetTeamsAndSprints = targetTeamsAndSprints;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    /**
     * May be null; no length or content check happens in this class.
     */
    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }


    public String getSourceBoard() {
        return sourceBoard;
    }

    public void setSourceBoard(String sourceBoard) {
        this.sourceBoard = sourceBoard;
    }

    public String getTargetBoard() {
        return targetBoard;
    }

    public void setTargetBoard(String targetBoard) {
        this.targetBoard = targetBoard;
    }

    /**
     * With this getter and setRegeneration, Jackson and bean tools see a property named
     * "regeneration", not "isRegeneration". The private field name does not set the JSON key.
     */
    public boolean isRegeneration() {
        return isRegeneration;
    }

    public void setRegeneration(boolean regeneration) {
        isRegeneration = regeneration;
    }

    public String getExistingSummary() {
        return existingSummary;
    }

    public void setExistingSummary(String existingSummary) {
        this.existingSummary = existingSummary;
    }

    public String getExistingDescription() {
        return existingDescription;
    }

    public void setExistingDescription(String existingDescription) {
        this.existingDescription = existingDescription;
    }

    /**
     * This flag is independent of isRegeneration and of regenerateDescription; nothing here
     * requires either flag when regenerating. All three booleans default to false when absent.
     */
    public boolean isRegenerateSummary() {
        return regenerateSummary;
    }

    public void setRegenerateSummary(boolean regenerateSummary) {
        this.regenerateSummary = regenerateSummary;
    }

    public boolean isRegenerateDescription() {
        return regenerateDescription;
    }

    public void setRegenerateDescription(boolean regenerateDescription) {
        this.regenerateDescription = regenerateDescription;
    }

    public String getAdditionalContext() {
        return additionalContext;
    }

    public void setAdditionalContext(String additionalContext) {
        this.additionalContext = additionalContext;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    /**
     * Stored as raw text; no date format is parsed or enforced here.
     */
    public String getTargetDate() {
        return targetDate;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Free text like linkType; no allowed values are checked.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
