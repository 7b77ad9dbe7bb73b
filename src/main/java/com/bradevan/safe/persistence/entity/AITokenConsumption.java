/*
 * Records one use of AI tokens: how many were consumed, in which module and when, and optionally
 * by which user and company, with a description and the id of the related item. The two
 * constructors fill different subsets. The six-argument one stamps the current time, and the
 * three-argument one takes a given date. Setters cover the rest.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

public class AITokenConsumption extends BaseEntity {

    private String userId;
    private String companyId;
    private Integer tokensConsumed; // Number of tokens used
    private Module module; // Context: Objectives, Dependencies, Risks, etc.
    private Date consumedOn;

    private String description; // Detailed description of the consumption event
    private String context; // ID of related entity (e.g. dependencyId, objectiveId)
    

    /**
     * Each module carries a display label read through getDisplayName; for example, COLLAB_BOARD
     * shows as "Collab Board" and PI_PLANNING_REPORT as "PI Planning Report".
     */
    public enum Module {
        OBJECTIVES("Objectives"),
        DEPENDENCIES("Dependencies"),
        COLLAB_BOARD("Collab Board"),
        RISKS("Risks"),
        PI_PLANNING_REPORT("PI Planning Report"),
        END_OF_INCREMENT_REPORT("End of Increment Report"),
        SPRINT_REPORT("Sprint Report"),
        AI_CHAT("AI Chat"),
        DOCUMENT_ANALYSIS("Document Analysis"),
        CODE_REVIEW("Code Review"),
        PORTFOLIO_SUMMARY("Portfolio Summary"),
        OTHER("Other");
        ;

        private final String displayName;
    
        Module(String displayName) {
            this.displayName = displayName;
        }
    
        public String getDisplayName() {
            return displayName;
        }
    }


    /**
     * Leaves all fields null, consumedOn included.
     */
    public AITokenConsumption() {
    }

    /**
     * Stores the arguments as given and sets consumedOn to the current time, so the event time is
     * when this object is built, not a value the caller supplies.
     */
    public AITokenConsumption(String userId, String companyId, Integer tokensConsumed,
                              Module module, String description, String context) {
        this.userId = userId;
        this.companyId = companyId;
        this.tokensConsumed = tokensConsumed;
        this.module = module;
        this.consumedOn = new Date();
        this.description = description;
        this.context = context;
    }
    /**
     * Keeps only the count, the module and a caller-supplied date; userId, companyId, description
     * and context stay null unless set later.
     */
    public AITokenConsumption(Integer tokensConsumed, Module module, Date consumedDate) {
        this.tokensConsumed = tokensConsumed;
        this.module = module;
        this.consumedOn = consumedDate;
    }

    public Integer getTokensConsumed() {
        return tokensConsumed;
    }

    public void setTokensConsumed(Integer tokensConsumed) {
        this.tokensConsumed = tokensConsumed;
    }


    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Date getConsumedOn() {
        return consumedOn;
    }

    public void setConsumedOn(Date consumedOn) {
        this.consumedOn = consumedOn;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

}
