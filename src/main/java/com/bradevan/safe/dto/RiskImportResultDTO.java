/*
 * Accumulates the running results of a risk import: counters for processed and saved entries, a
 * current risk number, a list of risks, and a map from string keys to lists of strings. Counters
 * start at zero and collections start empty. Nothing here increments them, so callers read a value
 * and set it back.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.persistence.entity.Risk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskImportResultDTO {
    private int processedCount = 0;
    private int savedCount = 0;
    /**
     * A separate counter from processedCount and savedCount, also starting at zero.
     */
    private int currentRiskNumber = 0;
    private List<Risk> risksToUpdateAppUrl = new ArrayList<>();
    /**
     * Each key maps to its own list, so a caller adding to a key that is not yet present must
     * create that list first.
     */
    private Map<String, List<String>> risksWithLinkedItems = new HashMap<>();

    public int getProcessedCount() { return processedCount; }
    public void setProcessedCount(int processedCount) { this.processedCount = processedCount; }

    public int getSavedCount() { return savedCount; }
    public void setSavedCount(int savedCount) { this.savedCount = savedCount; }

    public int getCurrentRiskNumber() { return currentRiskNumber; }
    public void setCurrentRiskNumber(int currentRiskNumber) { this.currentRiskNumber = currentRiskNumber; }

    public List<Risk> getRisksToUpdateAppUrl() { return risksToUpdateAppUrl; }
    public void setRisksToUpdateAppUrl(List<Risk> risksToUpdateAppUrl) { this.risksToUpdateAppUrl = risksToUpdateAppUrl; }

    public Map<String, List<String>> getRisksWithLinkedItems() { return risksWithLinkedItems; }
    public void setRisksWithLinkedItems(Map<String, List<String>> risksWithLinkedItems) { this.risksWithLinkedItems = risksWithLinkedItems; }
}
