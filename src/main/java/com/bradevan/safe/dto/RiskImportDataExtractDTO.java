/*
 * Gathers four sets of distinct strings for a risk import: user emails, status titles, risk levels
 * and linked item keys. Each starts as an empty HashSet, so duplicates collapse and no order is
 * kept.
 */
package com.bradevan.safe.dto;

import java.util.HashSet;
import java.util.Set;

public class RiskImportDataExtractDTO {
    private Set<String> allUserEmails = new HashSet<>();
    private Set<String> allStatusTitles = new HashSet<>();
    private Set<String> allRiskLevels = new HashSet<>();
    private Set<String> allLinkedItemKeys = new HashSet<>();

    /**
     * Getters return the live sets so callers can add in place. Setters replace a set wholesale
     * and may leave it null.
     */
    public Set<String> getAllUserEmails() { return allUserEmails; }
    public void setAllUserEmails(Set<String> allUserEmails) { this.allUserEmails = allUserEmails; }

    public Set<String> getAllStatusTitles() { return allStatusTitles; }
    public void setAllStatusTitles(Set<String> allStatusTitles) { this.allStatusTitles = allStatusTitles; }

    public Set<String> getAllRiskLevels() { return allRiskLevels; }
    public void setAllRiskLevels(Set<String> allRiskLevels) { this.allRiskLevels = allRiskLevels; }

    public Set<String> getAllLinkedItemKeys() { return allLinkedItemKeys; }
    public void setAllLinkedItemKeys(Set<String> allLinkedItemKeys) { this.allLinkedItemKeys = allLinkedItemKeys; }
}
