/*
 * Holds a titled risk matrix as three lists: probability coordinates, impact coordinates and risk
 * levels. All three start empty, so a fresh instance returns lists rather than null until a setter
 * replaces one, possibly with null.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateLog;

import java.util.ArrayList;
import java.util.List;

@GenerateLog
public class RiskMatrix extends BaseEntity {
    private String title;

    /**
     * Holds the same RiskMatrixCoordinate type that Risk uses for its probability and impact
     * fields.
     */
    private List<RiskMatrixCoordinate> probabilities = new ArrayList<RiskMatrixCoordinate>();

    private List<RiskMatrixCoordinate> impacts = new ArrayList<RiskMatrixCoordinate>();

    private List<RiskLevel> riskLevelList = new ArrayList<RiskLevel>();

    public List<RiskMatrixCoordinate> getProbabilities() {
        return probabilities;
    }

    public void setProbabilities(List<RiskMatrixCoordinate> probabilities) {
        this.probabilities = probabilities;
    }

    public List<RiskMatrixCoordinate> getImpacts() {
        return impacts;
    }

    public void setImpacts(List<RiskMatrixCoordinate> impacts) {
        this.impacts = impacts;
    }

    public List<RiskLevel> getRiskLevelList() {
        return riskLevelList;
    }

    public void setRiskLevelList(List<RiskLevel> riskLevelList) {
        this.riskLevelList = riskLevelList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
