/*
 * Carries one set of AI objective-generation preferences, keyed by a session board id and a
 * company meta id. It also holds the chosen model id, a prompt, an objective type and style, and
 * how many objectives to produce. Values come in through either constructor or the setters and go
 * out through the getters, and the class does no validation or defaulting of its own.
 */
package com.bradevan.safe.persistence.entity;

public class AIPrefrences extends BaseEntity {


    private String sessionBoardId;
    private String companyMetaId;
    private String modelId;   
    private String objectivePrompt;
    private String objectiveType;
    private String objectiveStyle;
    /**
     * An Integer rather than an int, so it stays null until set; nothing here checks that it is
     * positive.
     */
    private Integer numberOfObjectives;

    /**
     * Leaves every field null, so callers fill it through the setters.
     */
    public AIPrefrences(){

    }

    /**
     * Takes all seven values in field order and stores them as given, nulls included.
     */
    public AIPrefrences(String sessionBoardId, String companyMetaId, String modelId,
                        String objectivePrompt, String objectiveType, String objectiveStyle,
                        Integer numberOfObjectives) {
        this.sessionBoardId = sessionBoardId;
        this.companyMetaId = companyMetaId;
        this.modelId = modelId;
        this.objectivePrompt = objectivePrompt;
        this.objectiveType = objectiveType;
        this.objectiveStyle = objectiveStyle;
        this.numberOfObjectives = numberOfObjectives;
    }

    public String getSessionBoardId() {
        return sessionBoardId;
    }

    public void setSessionBoardId(String sessionBoardId) {
        this.sessionBoardId = sessionBoardId;
    }

    public String getCompanyMetaId() {
        return companyMetaId;
    }

    public void setCompanyMetaId(String companyMetaId) {
        this.companyMetaId = companyMetaId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getObjectivePrompt() {
        return objectivePrompt;
    }

    public void setObjectivePrompt(String objectivePrompt) {
        this.objectivePrompt = objectivePrompt;
    }

    public String getObjectiveType() {
        return objectiveType;
    }

    public void setObjectiveType(String objectiveType) {
        this.objectiveType = objectiveType;
    }

    public String getObjectiveStyle() {
        return objectiveStyle;
    }

    public void setObjectiveStyle(String objectiveStyle) {
        this.objectiveStyle = objectiveStyle;
    }

    public Integer getNumberOfObjectives() {
        return numberOfObjectives;
    }

    public void setNumberOfObjectives(Integer numberOfObjectives) {
        this.numberOfObjectives = numberOfObjectives;
    }
}
