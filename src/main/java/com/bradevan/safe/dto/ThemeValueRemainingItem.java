/*
 * Receives one remaining-item entry parsed from a language-model reply and maps its snake_case
 * keys onto Java fields. Unknown keys are skipped instead of failing the parse, and null fields
 * are left out when the object is written back to JSON.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One AI-proposed "remaining item" for a Strategic Theme: its outcome type,
 * what's left, the blockers, the quarter risk and any referenced items.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThemeValueRemainingItem {

    @JsonProperty("outcome_type")
    private String outcomeType;

    /**
     * Neither list has a default, so an entry without what_left or blockers leaves the getter
     * returning null. The blockers field has no annotation, so its field name is its JSON key.
     */
    @JsonProperty("what_left")
    private List<String> whatLeft;

    private List<String> blockers;

    @JsonProperty("quarter_risk")
    private String quarterRisk;

    @JsonProperty("referenced_items")
    private List<LLMPortfolioSummaryResponse.ReferencedItem> referencedItems = new ArrayList<>();

    public ThemeValueRemainingItem() {}

    public String getOutcomeType() { return outcomeType; }
    public void setOutcomeType(String outcomeType) { this.outcomeType = outcomeType; }
    public List<String> getWhatLeft() { return whatLeft; }
    public void setWhatLeft(List<String> whatLeft) { this.whatLeft = whatLeft; }
    public List<String> getBlockers() { return blockers; }
    public void setBlockers(List<String> blockers) { this.blockers = blockers; }
    public String getQuarterRisk() { return quarterRisk; }
    public void setQuarterRisk(String quarterRisk) { this.quarterRisk = quarterRisk; }
    public List<LLMPortfolioSummaryResponse.ReferencedItem> getReferencedItems() {
        return referencedItems;
    }
    public void setReferencedItems(
            List<LLMPortfolioSummaryResponse.ReferencedItem> referencedItems) {
        // An explicit null, whether from JSON or from a caller, becomes an empty list, so callers
        // can iterate referencedItems without a null check.
        this.referencedItems = referencedItems != null ? referencedItems : new ArrayList<>();
    }
}
