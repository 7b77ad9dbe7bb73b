/*
 * Holds an AI prompt record: a prompt text, a separate user prompt, and a PromptType that picks
 * which of fifteen fixed prompt kinds the record belongs to. Each kind maps to its own hyphenated
 * name string. All state is set and read through plain getters and setters, so nothing here
 * requires promptType to be non-null.
 */
package com.bradevan.safe.persistence.entity;

public class AIAnalysisPrompt extends BaseEntity {


    private String promptText;
    private String userPrompt; // User prompt for prompt management
    private PromptType promptType;
    /**
     * Each constant's promptName is fixed at declaration, not derived from the constant name. Most
     * end in "-prompt", but PI_PLANNING_REPORT and END_OF_INCREMENT_REPORT give
     * "pi-planning-report" and "end-of-increment-report" with no suffix.
     */
    public enum PromptType {
        
        DEPENDENCY_GENERATION("dependency-generation-prompt"),
        RISK_GENERATION("risk-generation-prompt"),
        RISK_ANALYSIS("risk-analysis-prompt"),
        PI_PLANNING_REPORT("pi-planning-report"),
        END_OF_INCREMENT_REPORT("end-of-increment-report"),
        DEPENDENCY_REGENERATION("dependency-regeneration-prompt"),
        COLLAB_BOARD_SUMMARY("collab-board-summary-prompt"),
        COLLAB_BOARD_QUICK_EDIT("collab-board-quick-edit-prompt"),
        COLLAB_BOARD_TEMPLATE_GENERATION("collab-board-template-generation-prompt"),
        DASHBOARD_SUMMARY("dashboard-summary-prompt"),
        PORTFOLIO_SUMMARY("portfolio-summary-prompt"),
        PORTFOLIO_INTENT("portfolio-intent-prompt"),
        PORTFOLIO_VALUE_SUMMARY("portfolio-value-summary-prompt"),
        THEME_INTENT("theme-intent-prompt"),
        THEME_VALUE_SUMMARY("theme-value-summary-prompt");
        ;

        private final String promptName;

        PromptType(String promptName) {
            this.promptName = promptName;
        }

        public String getPromptName() {
            return promptName;
        }
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public PromptType getPromptType() {
        return promptType;
    }

    public void setPromptType(PromptType promptType) {
        this.promptType = promptType;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    }
