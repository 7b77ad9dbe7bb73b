/*
 * Gathers the value picture of one objective: theme, outcome text, progress numbers, metric and
 * key-result lists, notes, blockers, a score, a stage and a confidence. Nothing is computed here,
 * and callers fill every field. The Double fields stay null until set and are then left out of the
 * JSON, which keeps "unknown" apart from zero. Several accessors are named differently from their
 * fields, and that changes the JSON keys.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.bradevan.safe.enums.ObjectiveValueConfidence;
import com.bradevan.safe.enums.ObjectiveValueStage;

import java.util.ArrayList;
import java.util.List;

/**
 * This class has no ignoreUnknown annotation, so unknown input keys fail or pass depending on the
 * mapper's settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectiveValueSignal {
    private String objectiveId;
    private String themeId;
    private String themeName;
    private String title;
    private String businessOutcomeType;
    private String businessOutcomeStatement;
    private String status;
    private String completionCriteria;
    /**
     * These are Double wrappers so a missing measurement stays null instead of reading as 0.0.
     */
    private Double progressPercent;
    private Double rolloutCoverage;
    /**
     * The list fields start empty and are written as [] even when nothing was added.
     */
    private List<ObjectiveValueMetric> objectiveValueMetrics = new ArrayList<>();
    private List<KeyResultSummary> keyResults = new ArrayList<>();
    private List<String> evidenceNotes = new ArrayList<>();
    private List<String> blockers = new ArrayList<>();
    /**
     * The average and score are only stored. This class has no logic that computes them from the
     * metrics or key results.
     */
    private Double metricProgressAvg;
    private Double objectiveValueScore;
    /**
     * With Jackson's default visibility, the accessors name this property "valueStage" and the
     * confidence "valueConfidence", not the field names. The enums are written by their constant
     * names.
     */
    private ObjectiveValueStage objectiveValueStage;
    private ObjectiveValueConfidence objectiveValueConfidence;

    public String getObjectiveId(){ return objectiveId; }
    public void setObjectiveId(String objectiveId){ this.objectiveId=objectiveId; }
    public String getThemeId(){ return themeId; }
    public void setThemeId(String themeId){ this.themeId=themeId; }
    public String getThemeName(){ return themeName; }
    public void setThemeName(String themeName){ this.themeName=themeName; }
    public String getTitle(){ return title; }
    public void setTitle(String title){ this.title=title; }
    public String getBusinessOutcomeType(){ return businessOutcomeType; }
    public void setBusinessOutcomeType(String businessOutcomeType){ this.businessOutcomeType=businessOutcomeType; }
    public String getBusinessOutcomeStatement(){ return businessOutcomeStatement; }
    public void setBusinessOutcomeStatement(String businessOutcomeStatement){ this.businessOutcomeStatement=businessOutcomeStatement; }
    public String getStatus(){ return status; }
    public void setStatus(String status){ this.status=status; }
    public String getCompletionCriteria(){ return completionCriteria; }
    public void setCompletionCriteria(String completionCriteria){ this.completionCriteria=completionCriteria; }
    public Double getProgressPercent(){ return progressPercent; }
    public void setProgressPercent(Double progressPercent){ this.progressPercent=progressPercent; }
    public Double getRolloutCoverage(){ return rolloutCoverage; }
    public void setRolloutCoverage(Double rolloutCoverage){ this.rolloutCoverage=rolloutCoverage; }
    /**
     * Because the accessors are named getValueMetrics and setValueMetrics, the JSON key is
     * "valueMetrics", not "objectiveValueMetrics".
     */
    public List<ObjectiveValueMetric> getValueMetrics(){ return objectiveValueMetrics; }
    public void setValueMetrics(List<ObjectiveValueMetric> objectiveValueMetrics){ this.objectiveValueMetrics=objectiveValueMetrics; }
    public List<KeyResultSummary> getKeyResults(){ return keyResults; }
    public void setKeyResults(List<KeyResultSummary> keyResults){ this.keyResults=keyResults; }
    public List<String> getEvidenceNotes(){ return evidenceNotes; }
    public void setEvidenceNotes(List<String> evidenceNotes){ this.evidenceNotes=evidenceNotes; }
    public List<String> getBlockers(){ return blockers; }
    public void setBlockers(List<String> blockers){ this.blockers=blockers; }
    public Double getMetricProgressAvg(){ return metricProgressAvg; }
    public void setMetricProgressAvg(Double metricProgressAvg){ this.metricProgressAvg=metricProgressAvg; }
    public Double getObjectiveValueScore(){ return objectiveValueScore; }
    public void setObjectiveValueScore(Double objectiveValueScore){ this.objectiveValueScore=objectiveValueScore; }
    public ObjectiveValueStage getValueStage(){ return objectiveValueStage; }
    public void setValueStage(ObjectiveValueStage objectiveValueStage){ this.objectiveValueStage=objectiveValueStage; }
    public ObjectiveValueConfidence getValueConfidence(){ return objectiveValueConfidence; }
    public void setValueConfidence(ObjectiveValueConfidence objectiveValueConfidence){ this.objectiveValueConfidence=objectiveValueConfidence; }
}
