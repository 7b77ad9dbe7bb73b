/*
 * Maps a portfolio summary exchanged as JSON with snake_case keys onto camelCase Java fields, with
 * @JsonProperty naming each key that differs from its field. The top level carries free text, two
 * untyped maps and three lists of nested section objects. ValueSection and ValueRemainingSection
 * both point at ReferencedItem entries, and Tags gathers the summary labels and a flag. Every
 * class ignores unknown keys on reading and leaves out null fields on writing. When a key is
 * absent from the input, the list and Tags fields keep their initialized empty values; when a key
 * is an explicit JSON null, the setter stores null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ignoring unknown keys lets the input carry extra fields without failing the parse. NON_NULL
 * drops null strings and maps from the written JSON, but empty lists are still written as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LLMPortfolioSummaryResponse {

    @JsonProperty("business_intent_interpretation")
    private String businessIntentInterpretation;

    /**
     * Kept as an untyped map so any snapshot keys pass through unchanged. Jackson fills the values
     * with nested maps, lists, strings, numbers or booleans, so readers must cast each value they
     * use.
     */
    @JsonProperty("quarter_snapshot")
    private Map<String, Object> quarterSnapshot;

    @JsonProperty("executive_summary")
    private String executiveSummary;

    /**
     * Starts as an empty list so a response without this key still gives callers a list to
     * iterate. An explicit null in the JSON replaces it with null through the setter.
     */
    @JsonProperty("value_delivered")
    private List<ValueSection> valueDelivered = new ArrayList<>();

    @JsonProperty("value_remaining")
    private List<ValueRemainingSection> valueRemaining = new ArrayList<>();

    @JsonProperty("leadership_attention")
    private List<PortfolioLeadershipAttentionItem> leadershipAttention = new ArrayList<>();

    @JsonProperty("next_quarter_outlook")
    private Map<String, Object> nextQuarterOutlook;

    private Tags tags = new Tags();

    public String getBusinessIntentInterpretation() { return businessIntentInterpretation; }
    public void setBusinessIntentInterpretation(String businessIntentInterpretation) { this.businessIntentInterpretation = businessIntentInterpretation; }
    public Map<String, Object> getQuarterSnapshot() { return quarterSnapshot; }
    public void setQuarterSnapshot(Map<String, Object> quarterSnapshot) { this.quarterSnapshot = quarterSnapshot; }
    public String getExecutiveSummary() { return executiveSummary; }
    public void setExecutiveSummary(String executiveSummary) { this.executiveSummary = executiveSummary; }
    public List<ValueSection> getValueDelivered() { return valueDelivered; }
    public void setValueDelivered(List<ValueSection> valueDelivered) { this.valueDelivered = valueDelivered; }
    public List<ValueRemainingSection> getValueRemaining() { return valueRemaining; }
    public void setValueRemaining(List<ValueRemainingSection> valueRemaining) { this.valueRemaining = valueRemaining; }
    public List<PortfolioLeadershipAttentionItem> getLeadershipAttention() { return leadershipAttention; }
    public void setLeadershipAttention(List<PortfolioLeadershipAttentionItem> leadershipAttention) { this.leadershipAttention = leadershipAttention; }
    public Map<String, Object> getNextQuarterOutlook() { return nextQuarterOutlook; }
    public void setNextQuarterOutlook(Map<String, Object> nextQuarterOutlook) { this.nextQuarterOutlook = nextQuarterOutlook; }
    public Tags getTags() { return tags; }
    public void setTags(Tags tags) { this.tags = tags; }

    /**
     * One entry of delivered value, with outcome_type grouping its highlight and evidence strings
     * and the items they refer to.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValueSection {

        @JsonProperty("outcome_type")
        private String outcomeType;

        private List<String> highlights = new ArrayList<>();

        private List<String> evidence = new ArrayList<>();

        @JsonProperty("referenced_items")
        private List<ReferencedItem> referencedItems = new ArrayList<>();

        public String getOutcomeType() { return outcomeType; }
        public void setOutcomeType(String outcomeType) { this.outcomeType = outcomeType; }
        public List<String> getHighlights() { return highlights; }
        public void setHighlights(List<String> highlights) { this.highlights = highlights; }
        public List<String> getEvidence() { return evidence; }
        public void setEvidence(List<String> evidence) { this.evidence = evidence; }
        public List<ReferencedItem> getReferencedItems() { return referencedItems; }
        public void setReferencedItems(List<ReferencedItem> referencedItems) { this.referencedItems = referencedItems; }
    }

    /**
     * One entry of remaining value. what_left and blockers are string lists, while quarter_risk is
     * a single free-text string.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValueRemainingSection {

        @JsonProperty("outcome_type")
        private String outcomeType;

        @JsonProperty("what_left")
        private List<String> whatLeft = new ArrayList<>();

        private List<String> blockers = new ArrayList<>();

        @JsonProperty("quarter_risk")
        private String quarterRisk;

        @JsonProperty("referenced_items")
        private List<ReferencedItem> referencedItems = new ArrayList<>();

        public String getOutcomeType() { return outcomeType; }
        public void setOutcomeType(String outcomeType) { this.outcomeType = outcomeType; }
        public List<String> getWhatLeft() { return whatLeft; }
        public void setWhatLeft(List<String> whatLeft) { this.whatLeft = whatLeft; }
        public List<String> getBlockers() { return blockers; }
        public void setBlockers(List<String> blockers) { this.blockers = blockers; }
        public String getQuarterRisk() { return quarterRisk; }
        public void setQuarterRisk(String quarterRisk) { this.quarterRisk = quarterRisk; }
        public List<ReferencedItem> getReferencedItems() { return referencedItems; }
        public void setReferencedItems(List<ReferencedItem> referencedItems) { this.referencedItems = referencedItems; }
    }

    /**
     * Holds the labels attached to the whole summary. Both labels are free strings, and nothing
     * here limits them to a fixed set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tags {

        @JsonProperty("portfolio_health_label")
        private String portfolioHealthLabel;

        @JsonProperty("quarter_pacing_label")
        private String quarterPacingLabel;

        /**
         * This is a primitive boolean, so it reads as false when the key is missing. NON_NULL
         * never omits it, so it is written even when false.
         */
        @JsonProperty("attention_required")
        private boolean attentionRequired;

        public String getPortfolioHealthLabel() { return portfolioHealthLabel; }
        public void setPortfolioHealthLabel(String portfolioHealthLabel) { this.portfolioHealthLabel = portfolioHealthLabel; }
        public String getQuarterPacingLabel() { return quarterPacingLabel; }
        public void setQuarterPacingLabel(String quarterPacingLabel) { this.quarterPacingLabel = quarterPacingLabel; }
        public boolean isAttentionRequired() { return attentionRequired; }
        public void setAttentionRequired(boolean attentionRequired) { this.attentionRequired = attentionRequired; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReferencedItem {

        private String id;

        private String title;

        private String type;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }
}
