/*
 * Sums up a set of impediments. It holds counts of raised, resolved and open ones, an average
 * resolution time in days, and the list of open items. Jackson skips unknown JSON properties when
 * reading it.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO class for impediment data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImpedimentDTO {
    
    /**
     * These counts are independent ints. Nothing here keeps openImpediments equal to the list size
     * or makes raised equal resolved plus open.
     */
    private int totalRaisedImpediment;
    private int resolvedImpediment;
    private int openProgramImpediments;
    private int openImpediments;
    /**
     * Defaults to 0.0 when never set, which is the same value a real zero-day average would carry.
     */
    private double avgDaysForResolution;
    /**
     * Starts empty, so the getter gives a usable list until the setter replaces it with another
     * reference, which may be null.
     */
    private List<ImpedimentItemDTO> openImpedimentsList = new ArrayList<>();
    
    public int getTotalRaisedImpediment() {
        return totalRaisedImpediment;
    }
    
    public void setTotalRaisedImpediment(int totalRaisedImpediment) {
        this.totalRaisedImpediment = totalRaisedImpediment;
    }
    
    public int getResolvedImpediment() {
        return resolvedImpediment;
    }
    
    public void setResolvedImpediment(int resolvedImpediment) {
        this.resolvedImpediment = resolvedImpediment;
    }
    
    public int getOpenProgramImpediments() {
        return openProgramImpediments;
    }
    
    public void setOpenProgramImpediments(int openProgramImpediments) {
        this.openProgramImpediments = openProgramImpediments;
    }
    
    public int getOpenImpediments() {
        return openImpediments;
    }
    
    public void setOpenImpediments(int openImpediments) {
        this.openImpediments = openImpediments;
    }
    
    public double getAvgDaysForResolution() {
        return avgDaysForResolution;
    }
    
    public void setAvgDaysForResolution(double avgDaysForResolution) {
        this.avgDaysForResolution = avgDaysForResolution;
    }
    
    public List<ImpedimentItemDTO> getOpenImpedimentsList() {
        return openImpedimentsList;
    }
    
    public void setOpenImpedimentsList(List<ImpedimentItemDTO> openImpedimentsList) {
        this.openImpedimentsList = openImpedimentsList;
    }
}
