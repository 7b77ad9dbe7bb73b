/*
 * Keeps per-user notification settings: a nested email configuration map and two on/off switches
 * that both start enabled.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserPreferences implements Serializable {
    /**
     * Null until setEmailConfig is called; the getter hands back the same map, so edits to it
     * change these preferences.
     */
    private HashMap<String, Map<String,Preferences>> emailConfig;

    /**
     * Primitive booleans, so these two can never be null.
     */
    private boolean enableForDependency = true;

    private boolean enableForObjective = true;

    public boolean isEnableForDependency() {
        return enableForDependency;
    }

    public void setEnableForDependency(boolean enableForDependency) {
        this.enableForDependency = enableForDependency;
    }

    public boolean isEnableForObjective() {
        return enableForObjective;
    }

    public void setEnableForObjective(boolean enableForObjective) {
        this.enableForObjective = enableForObjective;
    }

    public HashMap<String, Map<String, Preferences>> getEmailConfig() {
        return emailConfig;
    }

    public void setEmailConfig(HashMap<String, Map<String, Preferences>> emailConfig) {
        this.emailConfig = emailConfig;
    }

}
